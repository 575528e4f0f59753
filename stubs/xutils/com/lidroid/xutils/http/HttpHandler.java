package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xUtils' request task: one form post or file download over HttpURLConnection. A
 * download written with autoResume continues a partly written file through a Range request; stop()
 * ends it after the current block.
 */
public class HttpHandler<T> implements Runnable {

	public enum State {
		WAITING, STARTED, LOADING, STOPPED, SUCCESS, FAILURE
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Progress goes out at most every 100 ms, a fixed gap, whereas xUtils paces onLoading by the
	 * rate set on the callback, 1000 ms unless changed.
	 */
	private static final long LOADING_GAP_MS = 100;

	private final HttpRequest.HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final String target;
	private final boolean autoResume;
	private RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean stopped;

	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target,
			boolean autoResume, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target;
		this.autoResume = autoResume;
		this.callBack = callBack;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public State getState() {
		return state;
	}

	/** Ends the request; a download keeps the bytes written so far. */
	public void stop() {
		// Only flags are set here, and an open connection is not aborted. A form request stopped
		// after it started therefore still ends in onSuccess or onFailure, while xUtils' stop
		// aborts the request at once.
		stopped = true;
		State was = state;
		if (was != State.SUCCESS && was != State.FAILURE) {
			state = State.STOPPED;
		}
		if (was == State.WAITING) {
			post(new Runnable() {
				public void run() {
					callBack.onStopped();
				}
			});
		}
	}

	@Override
	public void run() {
		if (stopped) {
			return;
		}
		state = State.STARTED;
		post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method.name());
			if (params != null) {
				for (NameValuePair header : params.headers) {
					conn.setRequestProperty(header.getName(), header.getValue());
				}
			}
			File file = target == null ? null : new File(target);
			long existing = file != null && autoResume && file.exists() ? file.length() : 0;
			if (existing > 0) {
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			if (method == HttpRequest.HttpMethod.POST) {
				byte[] body = formBody();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Nothing left to send from where the file ends: the download was already complete.
			boolean complete = existing > 0 && code == 416;
			if (code >= 300 && !complete) {
				throw new HttpException(code, conn.getResponseMessage());
			}
			Object result = file == null ? readString(conn.getInputStream()) : complete ? file
					: readFile(conn, file, code == HttpURLConnection.HTTP_PARTIAL ? existing : 0);
			if (result == null) {
				state = State.STOPPED;
				post(new Runnable() {
					public void run() {
						callBack.onStopped();
					}
				});
				return;
			}
			@SuppressWarnings("unchecked")
			final ResponseInfo<T> info = new ResponseInfo<T>((T) result, headers(conn));
			state = State.SUCCESS;
			post(new Runnable() {
				public void run() {
					callBack.onSuccess(info);
				}
			});
		} catch (Exception e) {
			final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
			state = State.FAILURE;
			post(new Runnable() {
				public void run() {
					callBack.onFailure(error, String.valueOf(error.getMessage()));
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private byte[] formBody() throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params.bodyParams) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		return body.toString().getBytes("UTF-8");
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/** Writes the body into file from offset on; null when stopped before the end. */
	private File readFile(HttpURLConnection conn, File file, long offset) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		final long total = offset + conn.getContentLength();
		long current = offset;
		long lastReport = 0;
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file, offset > 0);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (stopped) {
					return null;
				}
				out.write(buffer, 0, n);
				current += n;
				if (!stopped) {
					state = State.LOADING;
				}
				long now = System.currentTimeMillis();
				if (now - lastReport >= LOADING_GAP_MS) {
					lastReport = now;
					reportLoading(total, current);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		reportLoading(total, current);
		return file;
	}

	private void reportLoading(final long total, final long current) {
		post(new Runnable() {
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	private static Map<String, List<String>> headers(HttpURLConnection conn) {
		Map<String, List<String>> fields = conn.getHeaderFields();
		return fields == null ? Collections.<String, List<String>>emptyMap() : fields;
	}

	private static void post(Runnable r) {
		MAIN.post(r);
	}
}
