/*
 * Stand-in for afinal's AjaxCallBack (served by no registry here): what FinalHttp calls back on
 * the main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
