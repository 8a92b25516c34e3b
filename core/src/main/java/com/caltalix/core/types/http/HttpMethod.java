package com.caltalix.core.types.http;

/**
 * Request methods of an HttpDTO
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
