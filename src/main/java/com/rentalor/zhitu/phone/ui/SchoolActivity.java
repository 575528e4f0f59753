/*
 * Reuses the schooldialog layout, with the province part hidden and the school list shown. The
 * list shows app.schools through SchoolAdapter.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.school.School;
import com.rentalor.zhitu.phone.ui.adapter.SchoolAdapter;

/**
 * Lists the schools loaded into app.schools; a tap returns result 99 with the school's name and
 * login url.
 */
public class SchoolActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schooldialog);
		final ZhituApplication app = (ZhituApplication) getApplication();
		((TextView) findViewById(R.id.select_school_name)).setText("请选择学校");
		findViewById(R.id.province).setVisibility(View.GONE);
		ListView schoolList = (ListView) findViewById(R.id.school);
		schoolList.setVisibility(View.VISIBLE);
		schoolList.setAdapter(new SchoolAdapter(this, app.schools));
		schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes app.schools directly, the same list the adapter was given,
				// so the two must hold the same entries.
				School school = app.schools.get(position);
				Intent data = new Intent();
				data.putExtra("name", school.schoolName);
				data.putExtra("url", school.apiUrl);
				// The extras are set before finish so the caller receives them with the result.
				setResult(99, data);
				finish();
			}
		});
	}
}
