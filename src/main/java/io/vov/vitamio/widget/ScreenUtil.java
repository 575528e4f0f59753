/*
 * Converts dp to pixels with the display density, rounding by adding 0.5 before truncating (10 dp
 * at density 1.5 gives 15), and sets a view's width in its existing layout params.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Screen sizes in pixels. */
public class ScreenUtil {

	public static int dip2px(Context context, float dipValue) {
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void setViewParamsWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
}
