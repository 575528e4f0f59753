/*
 * Collects form fields as an ordered list of name-value pairs, which ApiUtils.post encodes as the
 * request body.
 */
package com.rentalor.zhitu.phone.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpParams {
	List<NameValuePair> params = null;
	public HttpParams() {
		params = new ArrayList<NameValuePair>();
	}
	public void add(String key, String value) {
		params.add(new HttpNameValuePair(key, value));
	}
	/**
	 * Adds one pair per element under the same key, in list order. A null list adds nothing.
	 */
	public void add(String key, List<String> value) {
		if (value != null) {
			for (int i = 0; i < value.size(); i++) {
				params.add(new HttpNameValuePair(key, value.get(i)));
			}
		}
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public List<NameValuePair> getParams() {
		return params;
	}
}
