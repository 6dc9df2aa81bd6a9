package com.inmobi.commons.analytics.androidsdk.impl.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the InMobi ad SDK's config initializer (an ad service, not rebuilt here): a config
 * that is a JSON object is taken as it is; any other is refused (null).
 */
public class Initializer {
	public static String populateParametersFromConfig(String config) {
		try {
			return new JSONObject(config).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
