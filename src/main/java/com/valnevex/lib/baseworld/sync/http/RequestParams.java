package com.valnevex.lib.baseworld.sync.http;

import net.tsz.afinal.http.AjaxParams;

/** The form fields of an AsyncHttpClient request. */
public class RequestParams extends AjaxParams {
}
