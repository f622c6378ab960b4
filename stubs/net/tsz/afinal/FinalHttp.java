/*
 * Stand-in for afinal's FinalHttp (the library is served by no registry here): only the members
 * that the app calls, doing real form POSTs and GETs over HttpURLConnection. The asynchronous
 * calls run off the main thread and call back on it with the body as a String; the synchronous
 * calls return the body, or null once the retries have failed.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalHttp {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "FinalHttp");
		t.setDaemon(true);
		return t;
	});
	private int retryCount = 0;

	public void configRequestExecutionRetryCount(int count) {
		retryCount = count;
	}

	public <T> void post(String url, AjaxCallBack<T> callBack) {
		post(url, null, callBack);
	}

	@SuppressWarnings("unchecked")
	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		callBack.onStart();
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			try {
				final String body = request("POST", url, params);
				main.post(() -> {
					callBack.onLoading(body.length(), body.length());
					callBack.onSuccess((T) body);
				});
			} catch (final IOException e) {
				main.post(() -> callBack.onFailure(e, e.getMessage()));
			}
		});
	}

	public Object postSync(String url) {
		return postSync(url, null);
	}

	public Object postSync(String url, AjaxParams params) {
		return sync("POST", url, params);
	}

	public Object getSync(String url) {
		return sync("GET", url, null);
	}

	private String sync(String method, String url, AjaxParams params) {
		for (int i = 0; i <= retryCount; i++) {
			try {
				return request(method, url, params);
			} catch (IOException e) {
				// tried again while retries are left
			}
		}
		return null;
	}

	private static String request(String method, String url, AjaxParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			byte[] form = (params == null ? "" : params.getParamString()).getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form);
			}
		}
		try {
			if (conn.getResponseCode() >= 300) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				return body.toString("UTF-8");
			}
		} finally {
			conn.disconnect();
		}
	}
}
