package com.inmobi.commons.cache;

/**
 * Stand-in for the InMobi ad SDK's cache controller (an ad service, not rebuilt here): only the
 * validator type that checks a config read from the cache.
 */
public class CacheController {
	public interface Validator {
		String validate(String config);
	}
}
