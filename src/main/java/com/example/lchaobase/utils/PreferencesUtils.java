/*
 * Each call opens the named private SharedPreferences file again and reads or writes one string or
 * long value. A missing key yields the given default.
 */
package com.example.lchaobase.utils;

import android.content.Context;

/**
 * Values kept in a named preferences file.
 */
public class PreferencesUtils {
	public static String getStringPreference(Context context, String name, String key, String defValue) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void setStringPreferences(Context context, String name, String key, String value) {
		// commit writes on the calling thread and returns whether the write succeeded. That result
		// is not used here.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static long getLongPreference(Context context, String name, String key, long defValue) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, defValue);
	}

	public static void setLongPreference(Context context, String name, String key, long value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
}
