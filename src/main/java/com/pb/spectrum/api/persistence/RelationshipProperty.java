/*
 * Pairs a key with a value for an edge. The relate calls take any number of these.
 */
package com.pb.spectrum.api.persistence;

/**
 * A property carried by a relationship.
 */
public class RelationshipProperty {

	private final String key;
	private final Object value;

	public RelationshipProperty(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
