package com.quasator.upload;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Asks the upload server how many bytes of a video it holds. */
final class RangeRequester {
	private final String url;

	RangeRequester(String url) {
		this.url = url;
	}

	/** The byte count, or -6 when the server cannot be asked or gives no number. */
	long request() {
		try {
			// The reply body is read whole and taken as the byte count.
			byte[] body = (byte[]) new DefaultHttpClient().execute(new HttpGet(url), new ByteArrayResponseHandler(this));
			// Whitespace such as a trailing newline is trimmed first; a body that is not a number
			// lands in the catch.
			return Long.parseLong(new String(body, "UTF-8").trim());
		} catch (Exception e) {
			// Any failure, a bad number included, gives -6.
			return -6;
		}
	}
}
