/*
 * Starts and stops this OSGi bundle. On start it stores the bundle context in a static field,
 * opens a log service tracker, and registers one LinuxSystemServiceImpl with a service PID and a
 * topic property. Static getters give other classes in the bundle the context and the current log
 * service. Stop closes the tracker and clears the context.
 */
package com.caltalix.service.io.system.linux;

import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.service.io.system.linux.impl.LinuxSystemServiceImpl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

	/**
	 * Static so the getters work without an instance; it is null before start and after stop.
	 */
	private static BundleContext context;
	private static LogServiceTracker logServiceTracker;

	public static BundleContext getContext() {
		return context;
	}

	public static LogService getLog() {
		// Returns null when start has not yet created the tracker.
		return logServiceTracker == null ? null : logServiceTracker
				.getService();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// This must be assigned first, because the tracker below is built from this static field
		// rather than from the parameter.
		Activator.context = bundleContext;

		// log service
		logServiceTracker = new LogServiceTracker(context);
		logServiceTracker.open();

		// register the communication service
		LinuxSystemServiceImpl linuxsystem = new LinuxSystemServiceImpl();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_PID,
				"com.caltalix.service.io.system.linux");
		// The trailing wildcard matches any topic under out.system.linux.
		properties.put("topic", new String[] { "out.system.linux.*" });

		// One object is registered under all four interface names, so a lookup by any of them
		// yields the same instance.
		context.registerService(new String[] { MessageConsumer.class.getName(),
				MessagingServiceAware.class.getName(),
				CommunicationService.class.getName(),
				MappingServiceAware.class.getName() }, linuxsystem,
				properties);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// The OSGi framework unregisters the service registered in start when the bundle stops.
		logServiceTracker.close();
		Activator.context = null;
	}

}
