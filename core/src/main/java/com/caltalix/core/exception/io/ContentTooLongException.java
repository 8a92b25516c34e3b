package com.caltalix.core.exception.io;

/**
 * A content is longer than its channel allows
 */
public class ContentTooLongException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
