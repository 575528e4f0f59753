/*
 * Callback interface that receives an int identifying a changed view.
 */
package com.rentalor.zhitu.phone.widget;

public interface OnViewChangeListener {
	void OnViewChange(int view);
}
