package com.caltalix.service.io.system.linux.impl;

import com.caltalix.core.DTOFactory;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.service.io.system.linux.Activator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.osgi.service.log.LogService;

/**
 * Runs the body of an event as a shell command and publishes its output on
 * in.system.linux.[topic]
 */
public class LinuxSystemServiceImpl implements MessageConsumer, CommunicationService, MessagingServiceAware, MappingServiceAware {

	private MessagingService messagingService;
	private MappingService mappingService;

	/**
	 * See {@link MessageConsumer#push(EventDTO, String)}
	 */
	@Override
	public void push(EventDTO event, String topic) {
		sendMessage(null, event);
	}

	/**
	 * See {@link CommunicationService#sendMessage(AddressDTO, EventDTO)}
	 * @param receiver not used, the command runs on this system
	 * @param message its body is the command
	 * @return false if there is no command, no messaging service or the command cannot be started
	 */
	@Override
	public boolean sendMessage(AddressDTO receiver, EventDTO message) {
		String command = message.getBody();

		if (command == null || command.isEmpty()) {
			Activator.getLog().log(LogService.LOG_ERROR, "No command to run.");
			return false;
		}

		if (messagingService == null) {
			Activator.getLog().log(LogService.LOG_ERROR, "MessagingService is null.");
			return false;
		}

		String output;
		try {
			Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
			output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Activator.getLog().log(LogService.LOG_ERROR, "Cannot run command " + command, e);
			return false;
		}

		EventDTO newEvent = DTOFactory.createEvent(message.getTo(), message.getFrom(),
				message.getTopic(), CipherMode.PLAIN, output);

		Activator.getLog().log(LogService.LOG_DEBUG, "Publishing command output to in.system.linux." + message.getTopic());
		return messagingService.publishMessage("in.system.linux." + message.getTopic(), newEvent);
	}

	/**
	 * See {@link MessagingServiceAware#setMessagingService(MessagingService)}
	 */
	public void setMessagingService(MessagingService messagingService) {
		this.messagingService = messagingService;
	}

	/**
	 * See {@link MappingServiceAware#setMappingService(MappingService)}
	 */
	public void setMappingService(MappingService mappingService) {
		this.mappingService = mappingService;
	}

}
