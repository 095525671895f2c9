/*
 * Creates a PropertiesMBean for one properties file specification and the directory holding the
 * file.
 */
package com.pb.spectrum.platform.server.config.properties;

import com.pb.spectrum.api.property.PropertiesFileMBean;

import java.io.File;

public interface PropertiesMBeanFactory {
    PropertiesMBean create(PropertiesFileMBean propertiesFile, File propertiesDirectory) throws Exception;
}
