/*
 * Stores one property line whose name is fixed once it is built. Its value and its commented-out
 * flag can change later.
 */
package com.pb.spectrum.common.properties.model;

/**
 * A property line, which may be commented out.
 */
public class PropertyLine implements PropertyFileLine {
    private final String name;
    private PropertyValue value;
    private boolean commented;

    public PropertyLine(String name, String value, boolean commented) {
        this.name = name;
        // Even a null value is wrapped, so getValue never returns null, though toString on the
        // wrapper may.
        this.value = new PropertyValue(value);
        this.commented = commented;
    }

    public String getName() {
        return name;
    }

    public PropertyValue getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = new PropertyValue(value);
    }

    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }
}
