package com.caltalix.service.io.serial;

import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.service.io.serial.impl.SerialCommunicationService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * Bundle entry point. It registers one SerialCommunicationService under seven interfaces, so the
 * same instance receives messages, configuration and injected services.
 */
public class Activator implements BundleActivator {

	/** Id of service inside OSGI configuration admin for this bundle */
	public static final String SERVICE_PID = "com.caltalix.service.io.serial";
	/** Bundle Context */
	private static BundleContext context;
	/** Tracker for OSGI Log Service */
	private static LogServiceTracker logServiceTracker;
	/** Serial Communication Service instance */
	private SerialCommunicationService serial;

	/**
	 * SHARED FUNCTIONS - ONLY PUBLIC STATIC FUNCTIONS AND VARIABLES AFTER THIS LINE
	 */
	// get the bundle context, not intended for "general public", but possibly needed for debugging...
	public static BundleContext getContext() {return context;}
	// shared for all classes within this bundle so we provide it here at core
	public static String getServicePid() {return SERVICE_PID;}
	// get the LogService object
	public static LogService getLog() { return (logServiceTracker == null) ? null : logServiceTracker.getService(); }

	/**
	 * This method starts the bundle
	 */
 	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Stored statically so getContext() can return it to the rest of the bundle. It is cleared
		// again in stop().
		context = bundleContext;
	  	// create and open a new log service tracker
		logServiceTracker = new LogServiceTracker(context);
		// The tracker is opened before the service is created and registered, because the service
		// logs through Activator.getLog() as soon as it is used.
		logServiceTracker.open();

		// create registration properties for the services to use below
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// The service PID links the registered ManagedService to configuration admin, so updated()
		// receives the configuration stored under this PID.
		properties.put(Constants.SERVICE_PID, SERVICE_PID);
		// register them to react on messages that have a topic like this: out.serial.*
		properties.put("topic", new String[]{"out.serial.*"});
		
		// create the service object
		serial = new SerialCommunicationService();
		
		// register services
		context.registerService(
			new String[]{
				MessageConsumer.class.getName(),
				AddressServiceAware.class.getName(),
				CommunicationService.class.getName(),
				ConfiguredService.class.getName(),
				ManagedService.class.getName(),
				MessagingServiceAware.class.getName(),
				MappingServiceAware.class.getName(),
			},
			serial,
			properties);
	}

	/**
	 * This method stops the bundle
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// clean..
		serial.disconnect();
		// The tracker is closed only after every serial port has been disconnected.
		logServiceTracker.close();
		context = null;
	}
}
