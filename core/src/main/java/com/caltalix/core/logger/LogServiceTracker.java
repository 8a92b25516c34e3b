package com.caltalix.core.logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the LogService for a bundle
 */
public class LogServiceTracker extends ServiceTracker<LogService, LogService> {

    public LogServiceTracker(BundleContext context) {
        super(context, LogService.class, null);
    }
}
