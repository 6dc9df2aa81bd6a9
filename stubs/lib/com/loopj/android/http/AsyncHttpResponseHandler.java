package com.loopj.android.http;

/**
 * Stand-in for the android-async-http response handler (see AsyncHttpClient): the caller overrides
 * the outcome it needs.
 */
public class AsyncHttpResponseHandler {
	public void onSuccess(int statusCode, String content) {
	}

	public void onFailure(int statusCode, Throwable error, String content) {
	}
}
