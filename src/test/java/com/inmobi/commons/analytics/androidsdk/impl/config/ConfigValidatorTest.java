package com.inmobi.commons.analytics.androidsdk.impl.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job J18: the ad SDK's config check returns what its initializer made of the config. */
public class ConfigValidatorTest {
	@Test
	public void validateReturnsTheConfigAsTheInitializerMadeIt() {
		ConfigValidator validator = new ConfigValidator();
		// Valid JSON comes back compact with spaces removed; text that is not JSON gives null.
		assertEquals("{\"a\":1}", validator.validate("{ \"a\" : 1 }"));
		assertNull(validator.validate("not a config"));
	}
}
