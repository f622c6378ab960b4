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
	private static UmengDownloadListener downloadListener;
	private static boolean onlyWifi = true;
	private static boolean autoPopup = true;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (updateListener != null) {
				updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		onlyWifi = updateOnlyWifi;
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
		autoPopup = updateAutoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setOnDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	/** Only called for status 0 (an update), which this stand-in never answers. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
