/*
 * Starts and stops this bundle. On start it opens a log service tracker, creates one GPIO service
 * and registers it under four service interfaces with a PID and a topic pattern. On stop it
 * releases pins, shuts the GPIO controller down and closes the tracker. Context and tracker are
 * static, so other classes reach the log through getLog.
 */
package com.caltalix.service.io.gpio;

import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.service.io.gpio.impl.GPIOServiceImpl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.log.LogService;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	private static BundleContext context;
	private static LogServiceTracker logServiceTracker;
	GPIOServiceImpl gpioService;

	public static BundleContext getContext() {
		return context;
	}
	
	public static LogService getLog() {
		// Returns null before start has run; callers use the result without a null check.
		return logServiceTracker == null ? null : logServiceTracker.getService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
	 * BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
        // The tracker is opened before anything in start logs, since the debug message at the end
        // goes through getLog.
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();
		
		gpioService = new GPIOServiceImpl();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_PID, "com.caltalix.service.io.gpio");
		// The topic is given as a String array holding one wildcard pattern.
		properties.put("topic", new String[]{"out.gpio.*"});
		context.registerService(new String[]{AddressServiceAware.class.getName(), MessageConsumer.class.getName(), CommunicationService.class.getName(), MappingServiceAware.class.getName()}, gpioService, properties);
		
		getLog().log(LogService.LOG_DEBUG, "GPIO Bundle started. GPIO Instance initialized.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.
	 * BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Pins are released before the controller is shut down, because unprovisionPins uses that
		// same controller.
		gpioService.unprovisionPins();
		gpioService.getGpio().shutdown();
		getLog().log(LogService.LOG_DEBUG, "Stopping GPIO Bundle. Closing GPIO Instance.");
        logServiceTracker.close();
		context = null;
	}

}
