package com.pb.spectrum.api.persistence.graph.query;

/**
 * A named property of a vertex or an edge.
 */
public class Property {

	private final String name;
	private final Object value;

	private Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static Property eq(String name, Object value) {
		return new Property(name, value);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
