package com.pb.spectrum.common.properties.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a property file, in order.
 */
public class PropertyFile implements Serializable {
    /**
     * Writing follows this order.
     */
    private final List<PropertyFileLine> lines = new ArrayList<>();

    public List<PropertyFileLine> getLines() {
        return lines;
    }

    public void addLines(List<PropertyFileLine> newLines) {
        lines.addAll(newLines);
    }

    /**
     * @return the value of the property, or null when it has no line or its line is commented out
     */
    public PropertyValue getValue(String name) {
        // findLine returns the first match, so a later line with the same name is never read or
        // changed.
        PropertyLine line = findLine(name);
        return line == null || line.isCommented() ? null : line.getValue();
    }

    /**
     * Sets the value of the property's line and uncomments it, or appends a new line.
     */
    public void setValue(String name, String value) {
        PropertyLine line = findLine(name);
        if (line == null) {
            // A new property goes after every existing line, comments included.
            lines.add(new PropertyLine(name, value, false));
        } else {
            line.setValue(value);
            line.setCommented(false);
        }
    }

    /**
     * Keeps the line and its value, so setValue can uncomment it later. An unknown name is
     * ignored.
     */
    public void commentProperty(String name) {
        PropertyLine line = findLine(name);
        if (line != null) {
            line.setCommented(true);
        }
    }

    private PropertyLine findLine(String name) {
        for (PropertyFileLine line : lines) {
            // Commented lines match too, so setValue reuses such a line instead of adding a
            // duplicate.
            if (line instanceof PropertyLine && ((PropertyLine) line).getName().equals(name)) {
                return (PropertyLine) line;
            }
        }
        return null;
    }
}
