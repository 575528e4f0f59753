package org.vudroid.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;

/**
 * Stand-in for vudroid's document view (a renderer, not rebuilt): one plain page view a page, one
 * under another. Going to a page or scrolling tells the page model which page is in sight.
 */
public class DocumentView extends ScrollView {

	private final CurrentPageModel currentPageModel;
	private final DecodingProgressModel progressModel;
	private final LinearLayout pages;
	private DecodeServiceBase decodeService;
	private int pendingPage;

	/**
	 * The zoomModel argument is never stored or listened to here, so these pages cannot scale,
	 * whereas vudroid's view zooms its pages through that model.
	 */
	public DocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel) {
		super(context);
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
		pages = new LinearLayout(context);
		pages.setOrientation(LinearLayout.VERTICAL);
		addView(pages);
		setBackgroundColor(Color.GRAY);
	}

	public void setDecodeService(DecodeServiceBase decodeService) {
		this.decodeService = decodeService;
	}

	public void showDocument() {
		pages.removeAllViews();
		int pageHeight = getResources().getDisplayMetrics().heightPixels;
		for (int i = 0; i < decodeService.getPageCount(); i++) {
			TextView page = new TextView(getContext());
			page.setText(String.valueOf(i + 1));
			page.setTextColor(Color.DKGRAY);
			page.setGravity(Gravity.CENTER);
			page.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pageHeight);
			lp.bottomMargin = 8;
			pages.addView(page, lp);
		}
		progressModel.setCurrentlyDecoding(0);
		goToPage(pendingPage);
	}

	public void goToPage(int toPage) {
		pendingPage = toPage;
		if (toPage < pages.getChildCount()) {
			final int index = toPage;
			post(new Runnable() {
				public void run() {
					scrollTo(0, pages.getChildAt(index).getTop());
				}
			});
			currentPageModel.setCurrentPageIndex(toPage);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int middle = t + getHeight() / 2;
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (middle < pages.getChildAt(i).getBottom()) {
				currentPageModel.setCurrentPageIndex(i);
				return;
			}
		}
	}
}
