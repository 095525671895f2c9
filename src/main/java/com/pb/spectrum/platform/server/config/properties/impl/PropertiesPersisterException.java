/*
 * Unchecked wrapper that carries persister failures through interfaces declaring no checked
 * exceptions.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

public class PropertiesPersisterException extends RuntimeException {
	public PropertiesPersisterException(Throwable cause){
		super(cause);
	}
}
