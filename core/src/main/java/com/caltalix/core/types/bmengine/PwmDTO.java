package com.caltalix.core.types.bmengine;

import com.caltalix.core.types.CaltalixType;

/**
 * Raw PWM settings of an output
 */
public class PwmDTO implements CaltalixType {

    private int range;
    private int clock;
    private int high;

    public int getRange() {
        return range;
    }

    public int getClock() {
        return clock;
    }

    public int getHigh() {
        return high;
    }
}
