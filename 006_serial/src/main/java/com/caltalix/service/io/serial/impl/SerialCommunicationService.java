package com.caltalix.service.io.serial.impl;

import com.caltalix.core.DTOFactory;
import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.service.io.serial.Activator;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

/**
 * This class implements the serial communication plugin as an OSGI service. According to its configuration this service will
 * connect to serial ports, read data from there, put them onto the messaging service and also send messages to attached serial ports.
 */
public class SerialCommunicationService implements MessageConsumer, AddressServiceAware, CommunicationService, ManagedService,ConfiguredService, MessagingServiceAware, MappingServiceAware {
	
	/** Messaging Service */
	private MessagingService messagingService;
	/** Managed Service Configuration Properties */
	private Dictionary<String, ?> configProperties;
	/** the serial controller connection list */
	private HashMap<String, SerialController> serialControllerMap = new HashMap<String, SerialController>();
	/** Service to resolve protocol addresses */
	private AddressService addressService;
	/** Service for message serialization */
	private MappingService mappingService;
	
	/**
	 * push a generic EventDTO to this service.
	 */
	@Override
	public void push(EventDTO event, String topic) {
		// get target address from event		
		AddressDTO toAddress = addressService.getAddress(event.getTo());
		// send
		sendMessage(toAddress, event);
	}

	/**
	 * Tries to send a generic message over the hardware channel defined inside address.
	 * It will firstly validate address and channel compatibility. If not already done, typically at the first connection inside a CommunicationService call,
	 * it will interpret content of the message according to specific service and protocol rules and at last will send it over the
	 * hardware communication channel
	 * @param address
	 * @param event
	 * @return
	 */
	public boolean sendMessage(AddressDTO address, EventDTO event) {
		// get the serial configuration and especially port and baud from bus address
		SerialConfiguration conf = null;
		try {
			// This throws if the part after the last '@' has no ':' or if the baud is not numeric.
			// Any such failure is reported as a bad address. The constructor also rewrites the
			// address's "to" field to "port:baud".
			conf = new SerialConfiguration(address);
		} catch (Exception e) {
			Activator.getLog().log(LogService.LOG_ERROR, "bad address format");
			return false;
		}
		
		// check if port is allowed by config
		if (!configProperties.get("allowed_ports").toString().contains(conf.getPort())) {
			// This is a substring test on the semicolon-separated list. A port of "/dev/ttyUSB"
			// therefore passes, because it is contained in "/dev/ttyUSB0".
			Activator.getLog().log(LogService.LOG_ERROR, "port " + conf.getPort() + " not allowed");
			return false;
		}

		// try to open serial port if not already opened
		if (!serialControllerMap.containsKey(conf.getAddressDTO().getTo())) {
			// ok, we need to create new controller instance
			SerialController controller = new SerialController();
			// connect to serial port
			try {
				// Controllers are keyed by "port:baud", so the same port addressed with a
				// different baud gets a second controller. The port is opened before the
				// empty-body check, so an event with an empty body still connects the port.
				controller.connect(this, conf);
			} catch (Exception e) {
				Activator.getLog().log(LogService.LOG_ERROR, "error while opening serial port", e);
				return false;
			}
			// put into controller map
			serialControllerMap.put(conf.getAddressDTO().getTo(), controller);
		}

		// if empty body, no content to send. In this case simply stop here
		if (event.getBody().equals("")) return true;
		
		// stringify message, which will be sent out. If it is from caltalix from and over a caltalix device,
		// then it will be serialized to string. Otherwise its body will be used:
		String sendMessage;
		// Ports listed as device ports receive the whole event serialized by the mapping service.
		// All other ports receive only the raw body. This uses the same substring match as the
		// allowed-port check.
		if (configProperties.get("caltalix_device_ports").toString().contains(conf.getPort())) {
			// create string/xml and send
			try {
				sendMessage = mappingService.mapToString(event);
			} catch (Exception e) {
				Activator.getLog().log(LogService.LOG_ERROR, "mapping error", e);
				return false;
			}
		} else { // else just body
			sendMessage = event.getBody();
		}
		
		// try to send...
		try {
			// Ports containing "rfcomm0" are written without a trailing newline. Other ports are
			// written with one.
			if (conf.getPort().contains("rfcomm0")) { // for testing, print the outgoing message
				System.out.println("\n"+sendMessage+"\n");
				// on bluetooth rfcomm wrap long messages in begin/end markers
				if (sendMessage.length()>1004) {
					// The length is measured before wrapping. The markers add 26 + 24 = 50
					// characters, so a 1005-character message goes out as 1055 characters. A
					// message of exactly 1004 characters is sent unwrapped.
					sendMessage = "-----BEGIN-BT-MESSAGE-----" + sendMessage + "-----END-BT-MESSAGE-----";
				}
				serialControllerMap.get(conf.getAddressDTO().getTo()).writeString(sendMessage);
			} else {
				// write() appends a newline, which matches the line-by-line reading on the
				// receiving side.
				serialControllerMap.get(conf.getAddressDTO().getTo()).write(sendMessage);
			}
		} catch (Exception e) {
			Activator.getLog().log(LogService.LOG_ERROR, "error while writing to serial port", e);
			return false;
		}	
		
		// True means the bytes were handed to the port's output stream, not that the other side
		// received them.
		return true;
	}
	
	/**
	 * publish message received over serial/hardware communication channel.
	 * It will inspect its content and, when it is a known data type, will translate it to EventDTO type and
	 * publish it on the messaging service.
	 * @param conf
	 * @param message
	 */
	protected void publishMessage(SerialConfiguration conf, String message) {
		// get address object
		AddressDTO address = conf.getAddressDTO();
		// try to publish message on messaging service
		if (messagingService == null) {
			Activator.getLog().log(LogService.LOG_ERROR, "messaging service missing");
			return;
		}
		// get topic from event object, which may be stringified inside body obj
		EventDTO event = null;
		// Lines arriving on a device port must each be one complete serialized EventDTO, because
		// the reader delivers exactly one line per call.
		if (configProperties.get("caltalix_device_ports").toString().contains(conf.getPort())) {			
			try {
				event = mappingService.mapToObject(message, EventDTO.class);
			} catch (Exception e) {
				Activator.getLog().log(LogService.LOG_ERROR, "mapping error", e);
				return;
			}
	
			// bring the message on the internal event bus - depending on the cipherstate
			if (event.getCipherState().equals(CipherMode.PLAIN)) {
				// For identifier "a" and topic "temp", the event is published on
				// "in.serial.a.temp".
				if (!messagingService.publishMessage("in.serial."+address.getIdentifier()+"."+event.getTopic(), event)) {
					Activator.getLog().log(LogService.LOG_ERROR, "unable to publish message, messaging service failed");
				} else if (!event.getTopic().contains("frequencies")){ // do not display frequencies log messages
					Activator.getLog().log(LogService.LOG_INFO, "Incoming message publishing to: in.serial."+address.getIdentifier()+"."+event.getTopic());
				}
			}
			// encrypted message - topic is prefixed with the message's cipher state
			else {
				// For events that are not plain, the topic starts with the cipher mode's name in
				// lower case, followed by ".in.serial.<identifier>.<topic>".
				if (!messagingService.publishMessage(event.getCipherState().toString().toLowerCase()+".in.serial."+address.getIdentifier()+"."+event.getTopic(), event)) {
					Activator.getLog().log(LogService.LOG_ERROR, "unable to publish message, messaging service failed");
				} else {
					Activator.getLog().log(LogService.LOG_INFO, "Incoming message publishing to: "+
					event.getCipherState().toString().toLowerCase()+".in.serial."+address.getIdentifier()+"."+event.getTopic());
				}
			}
		}
		// EVENT COME FROM THIRD PART DEVICE (like sensor)
		else {
			// A third-party line becomes the body of a new plain event. It is published on
			// "in.serial.<identifier>" with no topic suffix.
			event = DTOFactory.createEvent("", address.getIdentifier(), "", CipherMode.PLAIN, message);
			if (!messagingService.publishMessage("in.serial."+address.getIdentifier(), event)) {
				Activator.getLog().log(LogService.LOG_ERROR, "unable to publish message, messaging service failed");
			} else {
				Activator.getLog().log(LogService.LOG_INFO, "Incoming message publishing to: in.serial."+address.getIdentifier());
			}
		}
	}

	/**
	 * disconnect service, especially shutdown all serial ports
	 */
	public void disconnect() {
		// iterate all serial controllers and shut them down
		for (Map.Entry<String, SerialController> entry : serialControllerMap.entrySet()) {
			// Each controller stops its reader thread and releases its port. The map keeps its
			// entries.
			entry.getValue().disconnect();
		}
	}

	/**
	 * This method is called once the configuration of this plugin changes and it will store the actual configuration (allowed and device ports) inside inner variable  
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// log
		Activator.getLog().log(LogService.LOG_INFO, "configuration has been updated: "+properties);
		// store it in this class 
		if (properties != null) configProperties = properties;
	}

	/** 
	 * This method provide plugin with default configuration settings
	 */
	@Override
	public Dictionary<String, ?> getDefaultConfiguration() {
		// Both values are semicolon-separated port lists. A device port is only reachable for
		// sending if it is also listed in allowed_ports.
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("allowed_ports", "/dev/ttyUSB0;/dev/ttyAMA0;/dev/ttyACM0;/dev/rfcomm0");
		properties.put("caltalix_device_ports", "/dev/ttyAMA0;/dev/rfcomm0");
		return properties;
	}

	/** 
	 * As this class implements {@link MessagingServiceAware} interface, it requires that this method will be used to inject messaging service instance to this component
	 */
	@Override
	public void setMessagingService(MessagingService messagingService) {
		Activator.getLog().log(LogService.LOG_DEBUG, "injected messaging service");
		this.messagingService = messagingService;	
	}
	
	/** 
	 * As this class implements {@link AddressServiceAware} interface, it requires that this method will be used to inject address service instance to this component
	 */
	@Override
	public void setAddressService(AddressService addressService) {
		this.addressService = addressService;
	}

	/**
	 * As this class implements {@link MappingServiceAware} interface, it requires that this method will be used to inject {@link MappingService} instance
	 * to this component
	 */
	public void setMappingService(MappingService mappingService) {
		this.mappingService = mappingService;
	}
	
}
