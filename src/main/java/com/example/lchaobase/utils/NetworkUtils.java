/*
 * Maps the active network to the code that BaseApplication's mNetWorkState documents: 0 for none,
 * 1 for wifi, 2 for other.
 */
package com.example.lchaobase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** 0 no network, 1 wifi, 2 mobile. */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type that is not wifi counts as 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
