package com.caltalix.core.communication.api;

import com.caltalix.core.communication.dto.AddressDTO;

import java.util.Map;

/**
 * The address book
 */
public interface AddressService {

    /**
     * @return the stored address of the identifier, or null
     */
    AddressDTO getAddress(String identifier);

    /**
     * @return identifier to address, for the addresses of the technology
     */
    Map<String, AddressDTO> getAddressListByTechnology(String technology);
}
