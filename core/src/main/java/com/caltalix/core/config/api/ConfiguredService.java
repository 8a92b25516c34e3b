package com.caltalix.core.config.api;

import java.util.Dictionary;

/**
 * A service with a configuration of its own. The core creates the
 * configuration from these defaults when ConfigurationAdmin holds none for
 * the service's pid.
 */
public interface ConfiguredService {

    /**
     * @return the settings the service starts with
     */
    Dictionary<String, ?> getDefaultConfiguration();
}
