package com.caltalix.core;

import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.messaging.dto.EventDTO;

/**
 * Creates DTOs
 */
public final class DTOFactory {

    private DTOFactory() {
    }

    public static EventDTO createEvent(String to, String from, String topic, CipherMode cipherMode, String body) {
        EventDTO event = new EventDTO();
        event.setTo(to);
        event.setFrom(from);
        event.setTopic(topic);
        event.setCipherState(cipherMode);
        event.setBody(body);
        return event;
    }
}
