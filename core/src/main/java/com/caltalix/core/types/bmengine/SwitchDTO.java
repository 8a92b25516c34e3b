package com.caltalix.core.types.bmengine;

import com.caltalix.core.types.CaltalixType;

/**
 * Switches an output on or off
 */
public class SwitchDTO implements CaltalixType {

    public enum State {
        ON, OFF
    }

    private State state;

    public State getState() {
        return state;
    }
}
