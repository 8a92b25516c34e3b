package com.caltalix.core.mapping.api;

/**
 * Registered by services that need the MappingService; the core injects it
 */
public interface MappingServiceAware {

    void setMappingService(MappingService mappingService);
}
