package com.pb.spectrum.platform.server.common.deploy;

import com.pb.spectrum.platform.server.common.api.deploy.DeploymentRegistrar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Keeps the post-processors registered with the server and adds them to the bean factory of each module
 * context that the server deploys: Spring applies a context's post-processors to that context alone, not
 * to its children.
 */
public class DeploymentRegistrarImpl implements DeploymentRegistrar<BeanPostProcessor>, BeanFactoryPostProcessor {
    /**
     * Copy-on-write, so registering while a module refreshes cannot disturb the iteration in
     * progress.
     */
    private final List<BeanPostProcessor> beanPostProcessors = new CopyOnWriteArrayList<>();

    @Override
    public void register(BeanPostProcessor beanPostProcessor) {
        beanPostProcessors.add(beanPostProcessor);
    }

    @Override
    public void unregister(BeanPostProcessor beanPostProcessor) {
        // Modules already refreshed keep the post-processor.
        beanPostProcessors.remove(beanPostProcessor);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // Runs when a module refreshes, so only post-processors registered by then reach it. It
        // also runs on the server's own factory, since it is a bean there.
        beanPostProcessors.forEach(beanFactory::addBeanPostProcessor);
    }
}
