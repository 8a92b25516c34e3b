package com.caltalix.core.impl;

import com.caltalix.core.crypto.api.CryptoService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS context from a PKCS12 keystore that is both key and trust store, or the
 * JVM's default context when no keystore is set
 */
public class CryptoServiceImpl implements CryptoService {

    private final String keystore;
    private final String password;
    private SSLContext sslContext;

    public CryptoServiceImpl(String keystore, String password) {
        this.keystore = keystore;
        this.password = password;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.crypto.api.CryptoService#getSSLContext()
     */
    public synchronized SSLContext getSSLContext() {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            if (keystore == null) {
                sslContext = SSLContext.getDefault();
                return sslContext;
            }
            char[] secret = password == null ? new char[0] : password.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, secret);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, secret);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            sslContext = context;
            return sslContext;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the TLS context from " + keystore, e);
        }
    }
}
