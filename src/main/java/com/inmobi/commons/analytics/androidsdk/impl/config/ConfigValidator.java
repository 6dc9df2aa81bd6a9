package com.inmobi.commons.analytics.androidsdk.impl.config;

import com.inmobi.commons.cache.CacheController;

/**
 * Validates the config that gets read from the cache.
 */
final class ConfigValidator implements CacheController.Validator {

    /**
     * Validation here means rewriting the config through the initializer and returning its result.
     */
    public String validate(String config) {
        return Initializer.populateParametersFromConfig(config);
    }
}
