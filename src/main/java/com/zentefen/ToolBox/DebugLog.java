/*
 * Logs at debug level under the tag "DebugLog": package and version, a newline, then the text.
 */
package com.zentefen.ToolBox;

import android.util.Log;

public class DebugLog {
	private static final String TAG = DebugLog.class.getSimpleName();

	public static void sendDebugLog(String packageName, String versionName, String text) {
		Log.d(TAG, String.format("%s %s\n%s", packageName, versionName, text));
	}
}
