package com.caltalix.core.types.http;

import com.caltalix.core.types.CaltalixType;

/**
 * An HTTP request: an empty url means the receiver's address
 */
public class HttpDTO implements CaltalixType {

    private String url = "";
    private HttpMethod method = HttpMethod.GET;
    private String content;
    private String authToken;
    private String username;
    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getContent() {
        return content;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
