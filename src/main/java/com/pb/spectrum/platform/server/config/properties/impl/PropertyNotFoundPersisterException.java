/*
 * Subclass that adds nothing but its type, so callers can catch it separately.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

public class PropertyNotFoundPersisterException extends PropertiesPersisterException {
	public PropertyNotFoundPersisterException(Throwable cause){
		super(cause);
	}
}
