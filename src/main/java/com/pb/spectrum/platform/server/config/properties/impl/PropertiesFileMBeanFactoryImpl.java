/*
 * Builds a PropertiesMBean for one PropertiesFileMBean description and wires it to the shared
 * manager, to its parent MBean and to a file persister. The persister is started, so its template
 * and file are loaded, before it is attached. An IOException from loading, such as a missing
 * properties file, reaches the caller and no MBean is returned.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBean;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanFactory;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesFileMBeanFactoryImpl implements PropertiesMBeanFactory {
	private static final Logger logger = LoggerFactory.getLogger(PropertiesFileMBeanFactoryImpl.class);
	private static final String MODULES_DIR = "g1.server.modules.dir";
	private PropertiesMBeanManager propertiesMBeanManager;
	public void setPropertiesMBeanManager(PropertiesMBeanManager propertiesMBeanManager) {
		this.propertiesMBeanManager = propertiesMBeanManager;
	}
	public PropertiesMBean create(PropertiesFileMBean propertiesFileMBean, File containerDir) throws IOException {
		logger.debug("Creating PropertiesMBean instance: {}", propertiesFileMBean);
		PropertiesMBean propertiesMBean = new PropertiesMBean();
		propertiesMBean.setPropertiesMBeanManager(propertiesMBeanManager);
		// The parent is looked up by name, so it must be registered with the manager first. With
		// PropertiesMBeanManagerImpl an unknown name yields null, and null is set as the parent.
		if (propertiesFileMBean.getParent() != null) {
			propertiesMBean.setParentPropertiesMBean(propertiesMBeanManager.getPropertiesMBean(propertiesFileMBean.getParent()));
		}
		PropertiesFilePersisterImpl propertiesFilePersister = new PropertiesFilePersisterImpl();
		propertiesFilePersister.setContainerDir(containerDir);
		propertiesFilePersister.setPropertiesFileMBean(propertiesFileMBean);
		// Reads the template and then the file under containerDir; this throws
		// FileNotFoundException if either is absent.
		propertiesFilePersister.start();
		propertiesMBean.setPropertiesPersister(propertiesFilePersister);
		return propertiesMBean;
	}
}
