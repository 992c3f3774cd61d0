package com.pb.spectrum.api.persistence.graph;

/**
 * A vertex or an edge, with its properties.
 */
public interface Element {

	Object getProperty(String key);

	void setProperty(String key, Object value);
}
