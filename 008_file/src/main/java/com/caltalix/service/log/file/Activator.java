/*
 * Writes log output to a file by publishing one SimpleFileLogger instance under the
 * configuration-service names with a fixed PID, then tracking log reader services and adding that
 * instance as a listener to each reader as it appears, removing it when the reader goes away. The
 * bundle context is held statically so the logger can reach it through getContext; start sets it
 * and stop clears it after the tracker is closed.
 */
package com.caltalix.service.log.file;

import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.service.log.file.impl.SimpleFileLogger;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * the starter of the file log service
 * 
 *
 */
public class Activator implements BundleActivator {

	/**
	 * Static so SimpleFileLogger.updated can read it through getContext; null before start and
	 * after stop.
	 */
	private static BundleContext context;
	/**
	 * Set in start; stop calls close without a null check, so it relies on start having run.
	 */
	private ServiceTracker<LogReaderService,LogReaderService> serviceReaderTracker;

	public static BundleContext  getContext() {
		return context;
	}


	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		final SimpleFileLogger  simpleFileLogger = new SimpleFileLogger();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// Configuration admin uses this PID to route the matching configuration to updated on the
		// registered instance.
		properties.put(Constants.SERVICE_PID, "com.caltalix.service.log.file");
		context.registerService(new String[]{ManagedService.class.getName(),ConfiguredService.class.getName(),ManagedService.class.getName()},
				simpleFileLogger,properties);
		// attach the logger to every log reader service that appears
		serviceReaderTracker = new ServiceTracker<LogReaderService,LogReaderService>(context, LogReaderService.class, null) {
			// Runs once per tracked reader, including readers already registered when open is
			// called; the returned service is what the tracker later passes to removedService.
			@Override
			public LogReaderService addingService(ServiceReference<LogReaderService> reference) {
				LogReaderService sv = super.addingService(reference);
				sv.addLogListener(simpleFileLogger);        
				return sv;
			}

			@Override
			public void removedService(ServiceReference<LogReaderService> reference, LogReaderService sv) {
				// Detaching before calling super stops entries arriving from a reader that is no
				// longer tracked.
				sv.removeLogListener(simpleFileLogger);
				super.removedService(reference, sv);
			}
		};          
		serviceReaderTracker.open();

	}


	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Closing calls removedService for every tracked reader, so the logger is detached before
		// the context is cleared.
		serviceReaderTracker.close();


		Activator.context = null;


	}




}
