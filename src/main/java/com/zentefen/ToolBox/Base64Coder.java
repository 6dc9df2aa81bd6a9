package com.zentefen.ToolBox;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for the whole app. setMapType(true) switches to the URL-safe alphabet ('-' and '_') until
 * setMapType(false) switches back to the standard one.
 */
public class Base64Coder {
	/**
	 * volatile, so a switch on one thread reaches later calls on every thread. All callers share
	 * the one setting.
	 */
	private static volatile int flags = Base64.NO_WRAP;

	public static void setMapType(boolean urlSafe) {
		flags = urlSafe ? (Base64.NO_WRAP | Base64.URL_SAFE) : Base64.NO_WRAP;
	}

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, flags).toCharArray();
	}

	/**
	 * Text must be in the alphabet selected now; Base64.decode throws IllegalArgumentException on
	 * bad base-64.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, flags);
	}

	public static String encodeString(String text) {
		return new String(encode(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String text) {
		return new String(decode(text), StandardCharsets.UTF_8);
	}
}
