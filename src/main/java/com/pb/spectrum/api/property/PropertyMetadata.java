/*
 * Holds what is known of one property of a specification: its name, description, Java type,
 * default value and three flags. It has no logic, only getters and setters, so any check on these
 * values, such as whether the default fits the type, is left to the code that uses it.
 */
package com.pb.spectrum.api.property;

/**
 * Metadata of one property of a property file specification.
 */
public class PropertyMetadata {
    private String name;
    private String description;
    /**
     * The default value below is kept as text, not as an instance of this type.
     */
    private Class<?> type;
    private String defaultValue;
    // Names of boolean properties of the same file, or null
    private String inheritedProperty;
    private String enabledProperty;
    /**
     * These three flags are independent and stay false until a setter changes them.
     */
    private boolean readOnly;
    private boolean local;
    private boolean exclude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getInheritedProperty() {
        return inheritedProperty;
    }

    public void setInheritedProperty(String inheritedProperty) {
        this.inheritedProperty = inheritedProperty;
    }

    public String getEnabledProperty() {
        return enabledProperty;
    }

    public void setEnabledProperty(String enabledProperty) {
        this.enabledProperty = enabledProperty;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}
