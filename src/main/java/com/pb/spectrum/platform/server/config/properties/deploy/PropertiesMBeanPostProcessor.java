/*
 * Spring post-processor that turns every PropertiesFileMBean bean into a running PropertiesMBean
 * once the bean is initialized. It passes the file description and the configured container path
 * to the factory, then starts the result. Other beans pass through unchanged. The factory,
 * registrar and container path setters must be called before start, which hands this processor to
 * the deployment registrar; stop withdraws it. Any failure while building or starting the MBean is
 * rethrown as a BeanCreationException, so the bean's creation fails.
 */
package com.pb.spectrum.platform.server.config.properties.deploy;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.platform.server.common.api.deploy.DeploymentRegistrar;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBean;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanFactory;

import java.io.File;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class PropertiesMBeanPostProcessor implements DestructionAwareBeanPostProcessor {
	private PropertiesMBeanFactory propertiesMBeanFactory;
	private DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar;
	private File containerPath;
	public void setPropertiesMBeanFactory(PropertiesMBeanFactory propertiesMBeanFactory) {
		this.propertiesMBeanFactory = propertiesMBeanFactory;
	}
	public void setDeploymentRegistrar(DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar) {
		this.deploymentRegistrar = deploymentRegistrar;
	}
	public void setContainerPath(File containerPath) {
		this.containerPath = containerPath;
	}
	public void start(){
		deploymentRegistrar.register(this);
	}

	public void stop(){
		deploymentRegistrar.unregister(this);
	}
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		try {
			// Only PropertiesFileMBean beans are handled; every other bean is returned as it came
			// in.
			if(bean instanceof PropertiesFileMBean) {
				PropertiesFileMBean propertiesFile = (PropertiesFileMBean) bean;
				
				// containerPath becomes the base directory against which the persister resolves
				// the file's relative path.
				PropertiesMBean mbean = this.propertiesMBeanFactory.create(propertiesFile, containerPath);
				mbean.start();
			}
			return bean;
		} catch (Exception e) {
			// Checked IOExceptions from the factory are wrapped here too, keeping the original
			// message and cause.
			throw new BeanCreationException(e.getMessage(), e);
		}
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// No work is done before initialization.
		return bean;
	}
	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		
	}
	/**
	 * Spring calls postProcessBeforeDestruction only for beans where this returns true, here
	 * PropertiesMBean instances; that callback does nothing.
	 */
	@Override
	public boolean requiresDestruction(Object bean) {
		return bean instanceof PropertiesMBean;
	}

}
