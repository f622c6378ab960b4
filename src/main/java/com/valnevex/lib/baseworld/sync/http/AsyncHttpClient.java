package com.valnevex.lib.baseworld.sync.http;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/** A form POST off the main thread, with its callbacks on the main thread. */
public class AsyncHttpClient {
	public void post(String url, RequestParams params, final AsyncHttpResponseHandler handler) {
		// A new FinalHttp is made for every request.
		new FinalHttp().post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(Object t) {
				// onFinish comes after onSuccess or onFailure, once per request.
				handler.onSuccess((String) t);
				handler.onFinish();
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				handler.onFailure(t);
				handler.onFinish();
			}
		});
	}
}
