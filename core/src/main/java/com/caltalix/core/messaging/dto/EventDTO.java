package com.caltalix.core.messaging.dto;

import com.caltalix.core.crypto.api.CipherMode;

/**
 * An event on the message bus
 */
public class EventDTO {

    private String to;
    private String from;
    private String topic;
    private CipherMode cipherState;
    private String body;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public CipherMode getCipherState() {
        return cipherState;
    }

    public void setCipherState(CipherMode cipherState) {
        this.cipherState = cipherState;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
