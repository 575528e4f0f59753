/*
 * Text view that always draws its text with a synthetic bold stroke, because both constructors
 * turn on fake-bold on its paint.
 */
package com.rentalor.zhitu.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BoldTextView extends TextView {
	public BoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getPaint().setFakeBoldText(true);
	}

	public BoldTextView(Context context) {
		super(context);
		getPaint().setFakeBoldText(true);
	}
}
