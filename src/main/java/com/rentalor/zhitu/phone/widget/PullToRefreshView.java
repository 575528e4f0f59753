/*
 * Turns vertical drags on a wrapped list into refresh requests: onInterceptTouchEvent records the
 * press and takes a move once it passes the touch slop in a direction canPull allows, then
 * onTouchEvent shows the header (down) or footer (up) text and, on release past pullDistance, sets
 * refreshing and calls the matching listener. While refreshing is set no new pull starts; the
 * complete methods clear it and hide the notice. Header and footer are added in onFinishInflate,
 * so the view must come from an inflated layout before it is touched.
 */
package com.rentalor.zhitu.phone.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a list: pulling down at its top asks the header listener to refresh, pulling up at its
 * bottom asks the footer listener for more. The header or footer shows until the matching
 * complete call.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Pull needed to trigger, in dp; the constructor converts it to pixels, e.g. 60 dp at density
	 * 2 gives 120 px.
	 */
	private static final int PULL_DP = 60;

	private final int touchSlop;
	private final int pullDistance;
	private TextView header;
	private TextView footer;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private float downY;
	private boolean refreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = (int) (PULL_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 0 puts the header above the inflated children; -1 appends the footer after them.
		header = addNotice(0);
		footer = addNotice(-1);
	}

	private TextView addNotice(int index) {
		TextView notice = new TextView(getContext());
		notice.setGravity(Gravity.CENTER);
		notice.setTextColor(Color.DKGRAY);
		notice.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
		notice.setVisibility(GONE);
		addView(notice, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return notice;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	public void onHeaderRefreshComplete() {
		header.setVisibility(GONE);
		refreshing = false;
	}

	public void onFooterRefreshComplete() {
		footer.setVisibility(GONE);
		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = e.getY() - downY;
			// Takes the gesture only for a move past the slop that canPull allows in that
			// direction, and never while a refresh is pending.
			return !refreshing && Math.abs(dy) > touchSlop && canPull(dy);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float dy = e.getY() - downY;
		// dy is signed from the press point: a drag 130 px down with pullDistance 120 picks the
		// header and counts as enough.
		boolean enough = Math.abs(dy) >= pullDistance;
		TextView notice = dy > 0 ? header : footer;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (refreshing || !canPull(dy)) {
				return false;
			}
			notice.setVisibility(VISIBLE);
			notice.setText(dy > 0 ? (enough ? "松开刷新" : "下拉刷新") : (enough ? "松开加载更多" : "上拉加载更多"));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (refreshing || notice.getVisibility() != VISIBLE) {
				return false;
			}
			// A cancel or a short pull only hides the notice; refreshing stays false and no
			// listener is called.
			if (!enough || e.getAction() == MotionEvent.ACTION_CANCEL) {
				notice.setVisibility(GONE);
				return true;
			}
			// Set before the listener runs, so a listener that completes at once clears it again.
			refreshing = true;
			if (dy > 0) {
				header.setText("正在刷新...");
				if (headerListener != null) {
					headerListener.onHeaderRefresh(this);
				}
			} else {
				footer.setText("正在加载...");
				if (footerListener != null) {
					footerListener.onFooterRefresh(this);
				}
			}
			return true;
		default:
			return false;
		}
	}

	/** Down pulls only at the list's top, up pulls only at its bottom. */
	private boolean canPull(float dy) {
		// The last AbsListView child is the one checked; with none, or with no rows shown, any
		// pull is allowed.
		AbsListView list = null;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				list = (AbsListView) getChildAt(i);
			}
		}
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		if (dy > 0) {
			View first = list.getChildAt(0);
			// At the top only when the first item is shown and not scrolled under the top padding;
			// the bottom test mirrors this.
			return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
