package com.caltalix.core.messaging.api;

/**
 * Registered by services that need the MessagingService; the core injects it
 */
public interface MessagingServiceAware {

    void setMessagingService(MessagingService messagingService);
}
