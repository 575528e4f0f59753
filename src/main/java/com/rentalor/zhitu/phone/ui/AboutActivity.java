/*
 * Fills the version line with the app_name string, then " V", then the application's versionName.
 * The back view closes the screen.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;

/**
 * About the app: its name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ZhituApplication app = (ZhituApplication) getApplication();
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " V" + app.versionName);
		// Finishing returns to the screen underneath.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
