package com.caltalix.core.communication.dto;

/**
 * An entry of the address book: the technology is the service pid of the
 * bundle that reaches the address
 */
public class AddressDTO {

    private String identifier;
    private String technology;
    private String to;

    public String getIdentifier() {
        return identifier;
    }

    public String getTechnology() {
        return technology;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return identifier + " (" + technology + "): " + to;
    }
}
