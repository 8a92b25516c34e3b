package com.caltalix.core.communication.api;

/**
 * Registered by services that need the AddressService; the core injects it
 */
public interface AddressServiceAware {

    void setAddressService(AddressService addressService);
}
