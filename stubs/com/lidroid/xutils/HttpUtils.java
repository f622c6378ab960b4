/*
 * Stand-in for xUtils' HttpUtils (served by no registry here): the app only constructs it, with
 * its connection timeout.
 */
package com.lidroid.xutils;

public class HttpUtils {
	public HttpUtils(int connTimeout) {
	}
}
