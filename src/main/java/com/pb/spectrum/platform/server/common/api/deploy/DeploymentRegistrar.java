package com.pb.spectrum.platform.server.common.api.deploy;

/**
 * Keeps what the server hands to each module that it deploys.
 */
public interface DeploymentRegistrar<T> {
    /**
     * Hands the item to each module deployed from now on.
     */
    void register(T item);

    void unregister(T item);
}
