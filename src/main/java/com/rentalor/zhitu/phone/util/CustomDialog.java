/*
 * The Builder collects texts and listeners. create() then inflates custom_dialog, sets the title
 * and message, optionally adds the purpose choice, and wires the two buttons. The purpose choice
 * writes into the shared ZhituApplication, so the chosen value stays on the application object
 * after the dialog closes.
 */
package com.rentalor.zhitu.phone.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;

/**
 * The app's own dialog: title, message, up to two buttons and, for course enrolment, the choice of
 * the learning purpose, which it keeps in app.backType.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private final ZhituApplication app;
		private String title;
		private String message;
		private boolean withType;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context, ZhituApplication app) {
			this.context = context;
			this.app = app;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** Adds the purpose choice; the first purpose is chosen until another is. */
		public Builder setType(String type) {
			withType = true;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The no-title feature must be requested before setContentView below.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
			if (withType) {
				RadioGroup group = (RadioGroup) layout.findViewById(R.id.dialog_type);
				group.setVisibility(View.VISIBLE);
				String[] purposes = context.getResources().getStringArray(R.array.course_purposes);
				for (int i = 0; i < purposes.length; i++) {
					RadioButton purpose = new RadioButton(context);
					// Ids start at 1 and equal each purpose's 1-based position. backType receives
					// this number as text, so the second purpose gives "2".
					purpose.setId(i + 1);
					purpose.setText(purposes[i]);
					group.addView(purpose);
				}
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Runs on every change of choice, so backType always holds the latest
						// pick.
						app.backType = String.valueOf(checkedId);
					}
				});
				// Called after the listener is set, so the listener fires and backType is "1" even
				// if the user never touches the choice.
				group.check(1);
			}
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button whose text was never set is hidden, so a dialog can show one button or
			// none.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A given listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and
					// must dismiss the dialog itself if that is wanted. Without a listener, the
					// click only dismisses.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
