package com.caltalix.core.communication.api;

import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.messaging.dto.EventDTO;

/**
 * Sends events over one technology
 */
public interface CommunicationService {

    /**
     * @return true if the message was sent
     */
    boolean sendMessage(AddressDTO address, EventDTO message);
}
