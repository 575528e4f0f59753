package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement. It
 * holds the menu (behind) view and the content (above) view; showing the menu lays it out on the
 * left and moves the content right, leaving behindOffset pixels of the content in sight.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View behind;
	private View above;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float behindScrollScale;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View v) {
		if (behind != null) {
			removeView(behind);
		}
		behind = v;
		addView(behind, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
	}

	public void setContent(View v) {
		if (above != null) {
			removeView(above);
		}
		above = v;
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * Stored only, so no drag opens the menu, unlike SlidingMenu, where this mode sets where a
	 * drag on the content can open it.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		menuShowing = true;
		apply();
	}

	public void showContent() {
		menuShowing = false;
		apply();
	}

	private void apply() {
		if (behind != null) {
			behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		}
		if (above != null) {
			// The content jumps straight into place, where SlidingMenu slides it across with an
			// animation.
			above.setTranslationX(menuShowing ? getMenuWidth() : 0);
			if (shadowDrawable != null) {
				above.setForeground(menuShowing ? shadowDrawable : null);
			}
		}
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (behind != null) {
			behind.layout(0, 0, getMenuWidth(), bottom - top);
		}
		apply();
	}
}
