package org.vudroid.core.models;

import org.vudroid.core.events.DecodingProgressListener;

/** Stand-in for vudroid's decoding model: tells its listeners how many pages are decoding. */
public class DecodingProgressModel extends EventDispatcher {

	public void setCurrentlyDecoding(int currentlyDecoding) {
		for (Object listener : listeners) {
			if (listener instanceof DecodingProgressListener) {
				((DecodingProgressListener) listener).decodingProgressChanged(currentlyDecoding);
			}
		}
	}
}
