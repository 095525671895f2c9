/*
 * Keeps PropertiesMBeans in a name-keyed HashMap. The factory uses it to resolve a parent by name.
 * Registering an existing name replaces the earlier entry, and lookup of an unknown name returns
 * null.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

import com.pb.spectrum.platform.server.config.properties.PropertiesMBean;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanManager;

import java.util.HashMap;
import java.util.Map;

public class PropertiesMBeanManagerImpl implements PropertiesMBeanManager {
	private Map<String, PropertiesMBean> propertiesMBeanMap = new HashMap<String, PropertiesMBean>();

	@Override
	public PropertiesMBean getPropertiesMBean(String name) {
		assert name != null : "name cannot be null";
		return propertiesMBeanMap.get(name);
	}

	@Override
	public void register(PropertiesMBean propertiesMBean) {
		propertiesMBeanMap.put(propertiesMBean.getName(), propertiesMBean);
	}

	@Override
	public void unregister(String mbeanName) {
		propertiesMBeanMap.remove(mbeanName);
	}

}
