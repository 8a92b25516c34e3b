package com.caltalix.core.types.bmengine;

import com.caltalix.core.types.CaltalixType;

/**
 * Dims an output: intensity in percent
 */
public class DimDTO implements CaltalixType {

    private int intensity;

    public int getIntensity() {
        return intensity;
    }
}
