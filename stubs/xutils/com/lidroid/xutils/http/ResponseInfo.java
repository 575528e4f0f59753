package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for xUtils' reply: the result and the reply headers. */
public class ResponseInfo<T> {

	public final T result;
	private final Map<String, List<String>> headers;

	ResponseInfo(T result, Map<String, List<String>> headers) {
		this.result = result;
		this.headers = headers;
	}

	/** All headers of that name, matched without regard to case. */
	public Header[] getHeaders(String name) {
		List<Header> found = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				for (String value : entry.getValue()) {
					found.add(new BasicHeader(name, value));
				}
			}
		}
		return found.toArray(new Header[found.size()]);
	}
}
