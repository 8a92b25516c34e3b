package com.caltalix.service.io.p2p.impl;

import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.communication.api.AddressServiceAware;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.config.api.ConfiguredService;
import com.caltalix.core.crypto.api.CryptoService;
import com.caltalix.core.crypto.api.CryptoServiceAware;
import com.caltalix.core.exception.io.ContentTooLongException;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.service.io.p2p.Activator;

import java.io.IOException;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;

public class P2PCommunicationService implements MessageConsumer, AddressServiceAware, CommunicationService, ConfiguredService, ManagedService, CryptoServiceAware {

    private AddressService addressService;
    private Dictionary<String, ?> configProperties;
    private Map<AddressDTO, MultiServerThread> connectionThreads = new Hashtable<AddressDTO, MultiServerThread>();
    private static P2PCommunicationService instance;
    private ConnectionListener listener = new ConnectionListener();
    private CryptoService cryptoService;

    private P2PCommunicationService() {
        listener.start();
    }

    public static P2PCommunicationService getInstance() {
        if (instance == null) {
            instance = new P2PCommunicationService();
        }
        return instance;
    }

    public void stop() {
        listener.stopListener();
        for (MultiServerThread connection : connectionThreads.values()) {
            try {
                connection.socket.close();
            } catch (IOException e) {
            }
        }
        connectionThreads.clear();
        // the next start creates a new instance with a listener of its own
        instance = null;
    }

    @Override
    public void push(EventDTO event, String topic) {
        AddressDTO toAddress = addressService.getAddress(event.getTo());

        sendMessage(toAddress, event);
    }

    @Override
    public boolean sendMessage(AddressDTO address, EventDTO message) {

        MultiServerThread multiServerThread = connectionThreads.get(address);

        if (multiServerThread == null) {
            String to = address.getTo();
            String[] split = to.split(":");

            try {
                Socket socket = cryptoService.getSSLContext().getSocketFactory().createSocket(split[0], Integer.valueOf(split[1]));
                multiServerThread = new MultiServerThread(socket);
                new Thread(multiServerThread).start();

                connectionThreads.put(address, multiServerThread);

            } catch (NumberFormatException | ArrayIndexOutOfBoundsException | IOException e) {
                Activator.getLog().log(LogService.LOG_WARNING, "connection to " + address.getTo() + " failed", e);
                return false;
            }
        }

        try {

            String from = addressService.getAddress(message.getFrom()).getTo();
            message.setFrom(from);

            String to = addressService.getAddress(message.getTo()).getTo();
            message.setTo(to);

        } catch (ContentTooLongException | NullPointerException e) {
            // addresses that cannot be resolved are left as they are
        }

        try {
            return multiServerThread.send(Activator.getMappingService().mapToString(message));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public AddressDTO getAddress(String addr) {
        Set<Map.Entry<String, AddressDTO>> addressListByTechnology = addressService.getAddressListByTechnology("com.caltalix.service.io.p2p").entrySet();

        for (Map.Entry<String, AddressDTO> entry : addressListByTechnology) {
            if (entry.getValue().getTo().equals(addr)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public void setListener(AddressDTO address, MultiServerThread connection) {
        connectionThreads.put(address, connection);
    }

    // ----- ConfiguredService initialization ----- //
    @Override
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        if (properties == null) {
            return;
        }

        Activator.getLog().log(LogService.LOG_INFO, "configuration has been updated: " + properties);
        this.configProperties = properties;

        // ConfigProperty: port
        Object port = configProperties.get("port");
        if (port != null) {
            listener.setPort(Integer.valueOf(port.toString()));
        }
    }

    @Override
    public Dictionary<String, ?> getDefaultConfiguration() {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // Default port: 1318
        properties.put("port", "1318");
        return properties;
    }

    @Override
    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

    @Override
    public void setCryptoService(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    public CryptoService getCryptoService() {
        return cryptoService;
    }

}
