/*
 * onReceive stores the referrer extra under one preferences key and replaces any earlier value.
 * getInstallReferrerValues later reads that key back and splits it, so the two methods share only
 * that stored string.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps its referrer, a URL-encoded
 * "k=v&k=v" string, in shared preferences.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {
	private static final String SP_NAME = "ZenteFenInstallReferrer";
	private static final String SP_KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra leaves any stored referrer unchanged.
		if (referrer != null) {
			// commit writes before onReceive returns, so a read made right after sees the new
			// value.
			context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
				.putString(SP_KEY_REFERRER, referrer)
				.commit();
		}
	}

	/**
	 * The kept referrer split into its keys and values; empty when none was received.
	 */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		// The default "" splits into one empty piece, which the index check drops, so the result
		// is an empty map.
		String referrer = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(SP_KEY_REFERRER, "");
		for (String pair : referrer.split("&")) {
			int index = pair.indexOf('=');
			// index > 0 skips pieces with no '=' and pieces that start with it, such as "=x".
			// "enc=a%2Bb" becomes enc -> "a+b", and a repeated key keeps its last value.
			if (index > 0) {
				try {
					values.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}
		return values;
	}
}
