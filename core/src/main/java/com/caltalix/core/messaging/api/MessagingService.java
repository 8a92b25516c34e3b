package com.caltalix.core.messaging.api;

import com.caltalix.core.messaging.dto.EventDTO;

/**
 * Topic-based message bus between the bundles
 */
public interface MessagingService {

    /**
     * Hands the event to every MessageConsumer whose topic property matches
     * 
     * @return false if a consumer failed
     */
    boolean publishMessage(String topic, EventDTO event);
}
