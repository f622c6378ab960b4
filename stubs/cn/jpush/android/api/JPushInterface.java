/*
 * Plain stand-in for the JPush push service, which has no server here: it keeps the alias that
 * the app sets and answers success (0) with it.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;

public class JPushInterface {
	private static String alias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			callback.gotResult(0, alias, Collections.<String>emptySet());
		}
	}
}
