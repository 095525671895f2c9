/*
 * Keeps started PropertiesMBean instances by key; start registers them, stop removes them by file
 * name.
 */
package com.pb.spectrum.platform.server.config.properties;

public interface PropertiesMBeanManager {
    PropertiesMBean getPropertiesMBean(String key);
    void register(PropertiesMBean propertiesMBean);
    void unregister(String key);
}
