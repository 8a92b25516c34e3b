package com.caltalix.core;

/**
 * Checks shared by the services
 */
public final class Check {

    private Check() {
    }

    /**
     * @throws IllegalStateException
     *             if one of the services is missing
     */
    public static void serviceNotNull(Object[] services) {
        for (Object service : services) {
            if (service == null) {
                throw new IllegalStateException("a required service is not available");
            }
        }
    }
}
