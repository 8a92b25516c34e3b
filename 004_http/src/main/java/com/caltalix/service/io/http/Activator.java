/*
 * On start, opens a log service tracker, then creates one HTTP communication service and registers
 * it with the framework. The bundle context and the tracker are kept in static fields so the
 * service can reach the log through getLog(). Stop closes the tracker and clears the context.
 */
package com.caltalix.service.io.http;

import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.crypto.api.CryptoServiceAware;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.service.io.http.impl.HTTPCommunicationServiceImpl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

	/**
	 * Set in start and cleared in stop, so it is null outside that window.
	 */
	private static BundleContext context;

	private static LogServiceTracker logServiceTracker;

	private HTTPCommunicationServiceImpl httpService;

	public static BundleContext getContext() {
		return context;
	}

	public static LogService getLog() {
		// Returns null before start has created the tracker; otherwise it returns whatever log
		// service the tracker currently holds.
		return logServiceTracker == null ? null : logServiceTracker.getService();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		 
		context = bundleContext;

		logServiceTracker = new LogServiceTracker(context);
        // Opened before the service is registered, because the service's message handling logs
        // through getLog().
        logServiceTracker.open();		
		
		// register the service
		httpService = new HTTPCommunicationServiceImpl();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_PID, "com.caltalix.service.io.http");
		properties.put("topic", new String[] { "out.http.*" });

		// One instance is registered under all five names, so a lookup by any of them returns the
		// same object. The framework unregisters it when the bundle stops.
		context.registerService(
				new String[] { MessageConsumer.class.getName(),
								 CommunicationService.class.getName(),
								 CryptoServiceAware.class.getName(),
								 MessagingServiceAware.class.getName(),
						 		 MappingServiceAware.class.getName()},
				httpService, 
				properties);
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		
		logServiceTracker.close();
		
		Activator.context = null;
	}

}
