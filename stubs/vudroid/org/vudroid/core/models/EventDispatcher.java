package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for vudroid's models: each keeps the listeners it is given. */
public class EventDispatcher {

	final List<Object> listeners = new ArrayList<Object>();

	public void addEventListener(Object listener) {
		listeners.add(listener);
	}
}
