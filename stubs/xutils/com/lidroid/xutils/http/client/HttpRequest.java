package com.lidroid.xutils.http.client;

/** Stand-in for xUtils' request type: the HTTP methods the app uses. */
public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
