package com.valnevex.lib.baseworld.sync.http;

/** What AsyncHttpClient calls back on the main thread. */
public class AsyncHttpResponseHandler {
	/**
	 * All callbacks do nothing by default. Override only those needed.
	 */
	public void onStart() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error) {
	}

	public void onFinish() {
	}
}
