package com.caltalix.core.impl;

import com.caltalix.core.communication.api.AddressService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.mapping.api.MappingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * The address book: a JSON array of AddressDTOs, read once from the given file
 */
public class AddressServiceImpl implements AddressService {

    private final Map<String, AddressDTO> addresses = new HashMap<String, AddressDTO>();

    public AddressServiceImpl(String file, MappingService mappingService) {
        if (file == null) {
            Activator.log(LogService.LOG_WARNING, "no address book set (caltalix.addresses)", null);
            return;
        }
        try {
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            for (AddressDTO address : mappingService.mapToObject(json, AddressDTO[].class)) {
                addresses.put(address.getIdentifier(), address);
            }
        } catch (Exception e) {
            Activator.log(LogService.LOG_ERROR, "cannot read address book " + file, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.communication.api.AddressService#getAddress(java.lang.String)
     */
    public AddressDTO getAddress(String identifier) {
        return addresses.get(identifier);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.communication.api.AddressService#getAddressListByTechnology(java.lang.String)
     */
    public Map<String, AddressDTO> getAddressListByTechnology(String technology) {
        Map<String, AddressDTO> result = new HashMap<String, AddressDTO>();
        for (AddressDTO address : addresses.values()) {
            if (technology.equals(address.getTechnology())) {
                result.put(address.getIdentifier(), address);
            }
        }
        return result;
    }
}
