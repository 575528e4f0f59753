package org.vudroid.core.events;

/** Stand-in for vudroid's decoding listener: the number of pages still decoding. */
public interface DecodingProgressListener {
	void decodingProgressChanged(int currentlyDecoding);
}
