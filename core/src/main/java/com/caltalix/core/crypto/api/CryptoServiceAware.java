package com.caltalix.core.crypto.api;

/**
 * Registered by services that need the CryptoService; the core injects it
 */
public interface CryptoServiceAware {

    void setCryptoService(CryptoService cryptoService);
}
