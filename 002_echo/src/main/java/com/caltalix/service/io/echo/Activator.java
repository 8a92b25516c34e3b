/*
 * Registers a single EchoService object with the OSGi framework when the bundle starts, listing it
 * under four service interfaces and a topic property that points it at the out.echo topics. The
 * bundle context and the log service tracker live in static fields, so other classes in the bundle
 * can reach them through the static getters. Start fills both fields and stop releases them.
 */
package com.caltalix.service.io.echo;

import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.service.io.echo.impl.EchoService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

    private static BundleContext context;
    private static LogServiceTracker logServiceTracker;

    public static BundleContext getContext() {
        return context;
    }

    public static LogService getLog() {
        // Returns null until start has created the tracker.
        return logServiceTracker == null ? null : logServiceTracker.getService();
    }

    /*
     * Instantiate & register the Echo service
     */
    public void start( BundleContext bundleContext ) throws Exception {
        Activator.context=bundleContext;
        // The tracker is opened before EchoService is registered because the echo service's
        // methods log through getLog.
        logServiceTracker = new LogServiceTracker(bundleContext);
        logServiceTracker.open();

        EchoService echo = new EchoService();
        Dictionary<String,Object> props = new Hashtable<String,Object>();
        // register echo to receive events about echo out.echo.*
        props.put("service.pid", "com.caltalix.service.io.echo");
        // The one pattern in this array ends in a wildcard, so it covers every subtopic under
        // out.echo.
        props.put("topic", new String[]{ "out.echo.*"});
        // One instance is registered under four interface names, so the object that consumes
        // pushes also sends messages and receives both injected services.
        context.registerService(new String[] { AddressServiceAware.class.getName(),
                MessageConsumer.class.getName(),
                CommunicationService.class.getName(),
                MessagingServiceAware.class.getName()}, echo, props);
    }

    public void stop(BundleContext bundleContext) throws Exception {
        logServiceTracker.close();
        // getContext returns null once the bundle has stopped.
        context = null;
    }

}
