package com.pb.spectrum.common.properties.model;

import java.io.Serializable;

/**
 * One line of a property file: a {@link PropertyLine} or a {@link CommentLine}.
 */
public interface PropertyFileLine extends Serializable {
}
