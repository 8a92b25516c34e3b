package com.caltalix.core.crypto.api;

import javax.net.ssl.SSLContext;

/**
 * Provides the TLS context of this node
 */
public interface CryptoService {

    SSLContext getSSLContext();
}
