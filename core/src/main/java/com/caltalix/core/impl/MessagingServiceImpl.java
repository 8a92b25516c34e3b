package com.caltalix.core.impl;

import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.dto.EventDTO;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Delivers each event synchronously to the MessageConsumers whose topic
 * property matches: the topic itself, or a prefix ending in ".*"
 */
public class MessagingServiceImpl implements MessagingService {

    private final BundleContext context;

    public MessagingServiceImpl(BundleContext context) {
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.messaging.api.MessagingService#publishMessage(java.lang.String,
     * com.caltalix.core.messaging.dto.EventDTO)
     */
    public boolean publishMessage(String topic, EventDTO event) {
        Collection<ServiceReference<MessageConsumer>> references;
        try {
            references = context.getServiceReferences(MessageConsumer.class, null);
        } catch (InvalidSyntaxException e) {
            return false;
        }
        boolean delivered = true;
        for (ServiceReference<MessageConsumer> reference : references) {
            if (!matches(reference.getProperty("topic"), topic)) {
                continue;
            }
            MessageConsumer consumer = context.getService(reference);
            try {
                consumer.push(event, topic);
            } catch (RuntimeException e) {
                Activator.log(LogService.LOG_ERROR, "consumer failed on " + topic, e);
                delivered = false;
            } finally {
                context.ungetService(reference);
            }
        }
        return delivered;
    }

    private static boolean matches(Object subscription, String topic) {
        if (subscription instanceof String[]) {
            for (String s : (String[]) subscription) {
                if (matches(s, topic)) {
                    return true;
                }
            }
            return false;
        }
        if (!(subscription instanceof String)) {
            return false;
        }
        String s = (String) subscription;
        return s.equals(topic) || s.endsWith(".*") && topic.startsWith(s.substring(0, s.length() - 1));
    }
}
