package com.caltalix.core.exception.general;

/**
 * Something that was asked for cannot be found
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
