/*
 * Stand-in for afinal's AjaxParams (served by no registry here): the form fields of a request,
 * in the order they were put.
 */
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public AjaxParams() {
	}

	public AjaxParams(String key, String value) {
		put(key, value);
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/** The fields as an application/x-www-form-urlencoded body. */
	public String getParamString() {
		StringBuilder s = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (s.length() > 0) {
					s.append('&');
				}
				s.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return s.toString();
	}
}
