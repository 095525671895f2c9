package com.pb.spectrum.common.properties.model;

import java.io.Serializable;

/**
 * The value of a property line, unescaped.
 */
public class PropertyValue implements Serializable {
    private final String value;

    public PropertyValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Null when the value was constructed from null.
        return value;
    }
}
