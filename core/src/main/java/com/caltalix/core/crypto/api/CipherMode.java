package com.caltalix.core.crypto.api;

/**
 * Cipher state of an event's body
 */
public enum CipherMode {
    PLAIN, ENCRYPTED
}
