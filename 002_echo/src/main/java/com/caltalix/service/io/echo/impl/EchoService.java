/*
 * Relays echo traffic back into the messaging system. Each pushed event's recipient is looked up
 * with the injected AddressService and handed to sendMessage. sendMessage then republishes the
 * same event through the injected MessagingService on an in.echo topic built from the event's own
 * topic and cipher state. Both services arrive by setter injection, and every method logs through
 * Activator.getLog.
 */
package com.caltalix.service.io.echo.impl;

import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.service.io.echo.Activator;

import org.osgi.service.log.LogService;

public class EchoService implements MessageConsumer, AddressServiceAware, CommunicationService, MessagingServiceAware {
    /**
     * Stays null until setMessagingService is called, and sendMessage checks for that.
     */
    private MessagingService messagingService;
    /**
     * push uses this without a null check, so it must be injected before any event arrives.
     */
    private AddressService addressService;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.messaging.api.MessageConsumer#push(com.caltalix.core.messaging.dto.EventDTO, java.lang.String)
     */
    public void push(EventDTO event, String topic) {
        // The topic argument is not used here, because the outgoing topic is taken from the event
        // itself.
        AddressDTO address = addressService.getAddress(event.getTo());
        sendMessage(address, event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.communication.api.CommunicationService#sendMessage(com.caltalix.core.communication.dto.AddressDTO
     * , com.caltalix.core.messaging.dto.EventDTO)
     */
    public boolean sendMessage(AddressDTO address, EventDTO message) {
        Activator.getLog().log(
                LogService.LOG_INFO,
                "Sending message to: " + address.getTo() + ". CONTENT: " + message.getBody() + ". MODE: "
                        + message.getCipherState());

        // With no messaging service the event is dropped and false is returned.
        if (messagingService == null) {
            Activator.getLog().log(LogService.LOG_ERROR, "MessagingService is null: .");
            return false;
        }

        // For a PLAIN event with topic ping, the message goes to in.echo.ping.
        if (message.getCipherState().equals(CipherMode.PLAIN)) {
            Activator.getLog().log(LogService.LOG_INFO, "Publishing to: " + "in.echo." + message.getTopic());
            // The boolean returned by the messaging service is passed straight back to the caller.
            return messagingService.publishMessage("in.echo." + message.getTopic(), message);
        }

        // Any state other than PLAIN becomes a lower-cased prefix, so topic ping goes to
        // <state>.in.echo.ping.
        Activator.getLog().log(
                LogService.LOG_INFO,
                "Publishing to: " + message.getCipherState().toString().toLowerCase() + ".in.echo."
                        + message.getTopic());
        return messagingService.publishMessage(message.getCipherState().toString().toLowerCase() + ".in.echo."
                + message.getTopic(), message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.messaging.api.MessagingServiceAware#setMessagingService(com.caltalix.core.messaging.api.MessagingService
     * )
     */
    public void setMessagingService(MessagingService messagingService) {
        // This logs before the field is set, and that works because Activator opens the log
        // tracker before it registers this object.
        Activator.getLog().log(LogService.LOG_DEBUG, "injecting messaging service");
        this.messagingService = messagingService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltalix.core.communication.api.AddressServiceAware#setAddressService(com.caltalix.core.communication.api.
     * AddressService)
     */
    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }
}
