package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for Google's push registration library (no registry serves it): this device is never
 * registered, so the registration id is empty.
 */
public final class GCMRegistrar {
	public static String getRegistrationId(Context context) {
		return "";
	}
}
