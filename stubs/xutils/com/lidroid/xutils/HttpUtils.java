package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the xUtils HTTP client, which no registry serves: a small working replacement with
 * only the calls this app makes. Requests run on background threads and their callbacks reach the
 * main thread.
 */
public class HttpUtils {

	private static final ExecutorService REQUESTS = Executors.newCachedThreadPool();
	/** Downloads run three at a time; the others wait their turn. */
	private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3);

	/** Sends a form request; the reply body arrives as a String. */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		HttpHandler<String> handler = new HttpHandler<String>(method, url, params, null, false, callBack);
		REQUESTS.execute(handler);
		return handler;
	}

	/**
	 * Downloads url into target. With autoResume a partly written target is continued with a Range
	 * request; the file name never changes, whatever autoRename says.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, target,
				autoResume, callBack);
		DOWNLOADS.execute(handler);
		return handler;
	}
}
