package com.pb.spectrum.api.property;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification of one property file, read from its JSON file: the JMX name and domain of its MBean,
 * its path (relative to the container directory), an optional classpath template and its properties.
 */
public class PropertiesFileMBean {
    private String name;
    private String domain;
    private String path;
    /**
     * Classpath template of the file, or null. A template that cannot be found fails start with a
     * FileNotFoundException that names it.
     */
    private String templateFile;
    // Name of the property file whose MBean gives the inherited values, or null
    private String parent;
    /**
     * Starts empty, so a specification that lists no properties gives an empty list rather than
     * null.
     */
    private List<PropertyMetadata> propertyMetadata = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public List<PropertyMetadata> getPropertyMetadata() {
        return propertyMetadata;
    }

    public void setPropertyMetadata(List<PropertyMetadata> propertyMetadata) {
        this.propertyMetadata = propertyMetadata;
    }
}
