/*
 * Starts the JSON file datastore bundle. It stores the bundle context and a log tracker in static
 * fields, so the datastore implementation can reach them through getContext and getLog. It creates
 * one datastore instance and registers it for configuration and mapping-service injection, using
 * its default configuration as the service properties. Both getters return null until start has
 * run.
 */
package com.caltalix.service.datastore.jsonfile;

import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.service.datastore.jsonfile.impl.JSONFileDataStoreServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * Activates the datastore bundle. A new json file datastore
 * service is registered
 *
 */
public class Activator implements BundleActivator {

    /**
     * Static so the datastore implementation can reach the context without holding the activator;
     * it is null before start and after stop.
     */
    private static BundleContext context;
    private static LogServiceTracker logServiceTracker;

    private JSONFileDataStoreServiceImpl sv;

    public static BundleContext getContext() {
        return context;
    }

    /**
     * @return the LogService if available, or null otherwise
     */
    public static LogService getLog() {
        // Before start the tracker is unset, so this returns null instead of failing.
        return logServiceTracker == null ? null : logServiceTracker.getService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;

        // The tracker is opened before the datastore is created and registered, so log calls made
        // in later callbacks can find a LogService.
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();

        sv = new JSONFileDataStoreServiceImpl();

        // This registration does not include DataStoreService. Its properties, including
        // service.pid, let Configuration Admin deliver settings to updated().
        context.registerService(new String[] { ConfiguredService.class.getName(),
                ManagedService.class.getName(), MappingServiceAware.class.getName() }, sv,
                sv.getDefaultConfiguration());

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
        logServiceTracker.close();
        // After stop, getContext returns null.
        context = null;
    }

}
