package com.rentalor.zhitu.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/** An on/off switch; a tap toggles it, and its colour and word show the state. */
public class SwitchButton extends ToggleButton {

	public SwitchButton(Context context) {
		super(context);
	}

	/**
	 * Both constructors only pass on to ToggleButton; layout inflation calls this one.
	 */
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
