/*
 * Reads and writes the values and metadata of one properties file for PropertiesMBean, which calls
 * setProperty and then save for each write and clones getPropertyFile before editing it.
 */
package com.pb.spectrum.platform.server.config.properties;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.api.property.PropertyMetadata;
import com.pb.spectrum.common.properties.model.PropertyFile;

public interface PropertiesPersister {
    PropertiesFileMBean getPropertiesFileMBean();
    void setProperty(String property, Object value);
    Object getProperty(String property);
    PropertyFile getPropertyFile();
    PropertyMetadata getPropertyEntry(String property);
    Object convertValue(String value, String type);
    void save();
}
