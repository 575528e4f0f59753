/*
 * Shows each School of the given list as one category_item row whose only text is the school name,
 * and returns the list entries by position.
 */
package com.rentalor.zhitu.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.school.School;

import java.util.List;

public class SchoolAdapter extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater inflater;
	private List<School> sList;

	public SchoolAdapter(Context context, List<School> slList) {
		this.mcontext = context;
		this.sList = slList;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return sList.size();
	}

	@Override
	public Object getItem(int position) {
		return sList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SchoolViewHolder svh;
		// A new row gets its text view looked up once; a recycled row brings its holder back from
		// the tag, which is stored again on every call before returning.
		if (convertView == null) {
			svh = new SchoolViewHolder();
			convertView = inflater.inflate(R.layout.category_item, null);
			svh.Name = (TextView) convertView.findViewById(R.id.category_name);
		

		} else {

			svh = (SchoolViewHolder) convertView.getTag();
		}

		// The list is read at bind time, so changes to it show after the owner notifies the
		// adapter.
		svh.Name.setText(sList.get(position).schoolName);

		convertView.setTag(svh);
		return convertView;
	}

	class SchoolViewHolder {

		 TextView Name;
		
	}
}
