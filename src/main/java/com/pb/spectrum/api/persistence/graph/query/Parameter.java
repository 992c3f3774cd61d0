/*
 * Holds one named argument for a procedure call. Instances come only from eq, because the
 * constructor is private.
 */
package com.pb.spectrum.api.persistence.graph.query;

/**
 * A named parameter of a procedure call.
 */
public class Parameter {

	private final String name;
	private final Object value;

	private Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Despite its name, eq only pairs the name with the value; it makes no comparison.
	 */
	public static Parameter eq(String name, Object value) {
		return new Parameter(name, value);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
