package com.rentalor.zhitu.phone.util;

import org.apache.http.message.BasicNameValuePair;

/** One form field of a request. */
public class HttpNameValuePair extends BasicNameValuePair {
	/**
	 * Adds nothing to BasicNameValuePair; name and value pass through unchanged.
	 */
	public HttpNameValuePair(String name, String value) {
		super(name, value);
	}
}
