package org.vudroid.core.events;

/** Stand-in for vudroid's page listener. */
public interface CurrentPageListener {
	void currentPageChanged(int pageIndex);
}
