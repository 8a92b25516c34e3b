package com.caltalix.core.impl;

import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.crypto.api.CryptoService;
import com.caltalix.core.crypto.api.CryptoServiceAware;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activates the core bundle: registers the mapping, messaging, address and
 * crypto services, hands them to every service that is aware of them, and
 * gives every configured service its default configuration
 */
public class Activator implements BundleActivator {

    private static LogServiceTracker logServiceTracker;

    private final List<ServiceTracker<?, ?>> trackers = new ArrayList<ServiceTracker<?, ?>>();

    /**
     * Logs if the LogService is available
     */
    static void log(int level, String message, Throwable e) {
        LogService log = logServiceTracker == null ? null : logServiceTracker.getService();
        if (log != null) {
            log.log(level, message, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();

        final MappingService mappingService = new MappingServiceImpl();
        final MessagingService messagingService = new MessagingServiceImpl(context);
        final AddressService addressService = new AddressServiceImpl(context.getProperty("caltalix.addresses"),
                mappingService);
        final CryptoService cryptoService = new CryptoServiceImpl(context.getProperty("caltalix.keystore"),
                context.getProperty("caltalix.keystore.password"));

        context.registerService(MappingService.class, mappingService, null);
        context.registerService(MessagingService.class, messagingService, null);
        context.registerService(AddressService.class, addressService, null);
        context.registerService(CryptoService.class, cryptoService, null);

        track(context, MappingServiceAware.class, (reference, sv) -> sv.setMappingService(mappingService));
        track(context, MessagingServiceAware.class, (reference, sv) -> sv.setMessagingService(messagingService));
        track(context, AddressServiceAware.class, (reference, sv) -> sv.setAddressService(addressService));
        track(context, CryptoServiceAware.class, (reference, sv) -> sv.setCryptoService(cryptoService));
        track(context, ConfiguredService.class, (reference, sv) -> configure(context, reference, sv));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        for (ServiceTracker<?, ?> tracker : trackers) {
            tracker.close();
        }
        trackers.clear();
        logServiceTracker.close();
    }

    /**
     * Calls the customizer for every service of the type, present or to come
     */
    private <T> void track(BundleContext context, Class<T> type, final BiConsumer<ServiceReference<T>, T> customizer) {
        ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context, type, null) {
            @Override
            public T addingService(ServiceReference<T> reference) {
                T sv = super.addingService(reference);
                customizer.accept(reference, sv);
                return sv;
            }
        };
        tracker.open();
        trackers.add(tracker);
    }

    /**
     * Creates the configuration of the service's pid from its defaults when
     * ConfigurationAdmin holds none, so that its updated method gets it
     */
    private static void configure(BundleContext context, ServiceReference<ConfiguredService> reference,
            ConfiguredService sv) {
        Object pid = reference.getProperty(Constants.SERVICE_PID);
        ServiceReference<ConfigurationAdmin> adminReference = context.getServiceReference(ConfigurationAdmin.class);
        if (pid == null || adminReference == null) {
            log(LogService.LOG_WARNING, "cannot configure " + sv + ": no pid or no ConfigurationAdmin", null);
            return;
        }
        try {
            Configuration configuration = context.getService(adminReference).getConfiguration(pid.toString(), null);
            if (configuration.getProperties() == null) {
                configuration.update(sv.getDefaultConfiguration());
                log(LogService.LOG_INFO, "default configuration created for " + pid, null);
            }
        } catch (Exception e) {
            log(LogService.LOG_ERROR, "cannot configure " + pid, e);
        } finally {
            context.ungetService(adminReference);
        }
    }
}
