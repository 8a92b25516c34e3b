package com.caltalix.core.messaging.api;

import com.caltalix.core.messaging.dto.EventDTO;

/**
 * Receives the events published on the topics named by its "topic" service
 * property: an exact topic, or a prefix ending in ".*"
 */
public interface MessageConsumer {

    void push(EventDTO event, String topic);
}
