package com.example.lchaobase.utils;

public class StringUtils {
	/**
	 * A file name made from a URL, for the response cache: every character that a file name may
	 * not hold becomes '+'.
	 */
	public static String replaceUrlWithPlus(String url) {
		return url == null ? null : url.replaceAll("[^A-Za-z0-9._-]", "+");
	}
}
