package com.caltalix.service.io.p2p;

import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.crypto.api.CryptoServiceAware;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.service.io.p2p.impl.P2PCommunicationService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator, MappingServiceAware, MessagingServiceAware {

    private static BundleContext context;
    private static LogServiceTracker logServiceTracker;

    private static MessagingService messagingService;
    private static MappingService mappingService;

    public static BundleContext getContext() {
        return context;
    }

    public static LogService getLog() {
        return (logServiceTracker == null) ? null : logServiceTracker.getService();
    }

    public static MappingService getMappingService() {
        return mappingService;
    }

    public static MessagingService getMessagingService() {
        return messagingService;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        Activator.context = bundleContext;

        // Open Log
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();

        // Register and update configuration
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(Constants.SERVICE_PID, "com.caltalix.service.io.p2p");
        properties.put("topic", new String[] { "out.p2p.*" });

        context.registerService(new String[] { MappingServiceAware.class.getName(), MessagingServiceAware.class.getName() }, this, null);

        context.registerService(new String[] { AddressServiceAware.class.getName(), MessageConsumer.class.getName(),
                CommunicationService.class.getName(), ConfiguredService.class.getName(), ManagedService.class.getName(), CryptoServiceAware.class.getName() }, P2PCommunicationService.getInstance(),
                properties);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        P2PCommunicationService.getInstance().stop();

        // Close Log
        logServiceTracker.close();

        // Cleanup
        Activator.context = null;
    }

    @Override
    public void setMappingService(MappingService mappingService) {
        Activator.mappingService = mappingService;
    }

    @Override
    public void setMessagingService(MessagingService messagingService) {
        Activator.messagingService = messagingService;
    }

}
