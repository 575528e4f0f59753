package org.vudroid.core.models;

import org.vudroid.core.events.CurrentPageListener;

/** Stand-in for vudroid's page model: tells its listeners when the page in sight changes. */
public class CurrentPageModel extends EventDispatcher {

	private int currentPageIndex = -1;

	public void setCurrentPageIndex(int pageIndex) {
		if (pageIndex != currentPageIndex) {
			currentPageIndex = pageIndex;
			for (Object listener : listeners) {
				if (listener instanceof CurrentPageListener) {
					((CurrentPageListener) listener).currentPageChanged(pageIndex);
				}
			}
		}
	}
}
