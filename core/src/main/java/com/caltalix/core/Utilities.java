package com.caltalix.core;

import org.osgi.framework.Bundle;

/**
 * Helpers for the log services
 */
public final class Utilities {

    private static final String[] LEVEL_NAMES = { "NONE", "ERROR", "WARNING", "INFO", "DEBUG" };

    private Utilities() {
    }

    /**
     * @param levelConfig
     *            the level setting: a number, 1 (ERROR) to 4 (DEBUG)
     * @return the highest level logged for the bundle
     */
    public static int getLogLevelForBundle(Bundle bundle, String levelConfig) {
        return Integer.parseInt(levelConfig.trim());
    }

    /**
     * @return the name of the level; levels above DEBUG are TRACE
     */
    public static String getLogLevel(int level) {
        return level < LEVEL_NAMES.length ? LEVEL_NAMES[Math.max(level, 0)] : "TRACE";
    }
}
