/*
 * Plain stand-in for the Umeng update service, which has no server here: an update check
 * answers, off the caller's stack as the service does, the listener set by then with status 1
 * (no newer version), so there is never an update to show or download.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static final int STATUS_NO_UPDATE = 1;
	private static UmengUpdateListener updateListener;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (updateListener != null) {
				updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	/** There is no network condition or popup to set: the answer is always "no newer version". */
	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Nothing is ever downloaded, so the listener is never called. */
	public static void setOnDownloadListener(UmengDownloadListener listener) {
	}

	/** Only called for status 0 (an update), which this stand-in never answers. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
