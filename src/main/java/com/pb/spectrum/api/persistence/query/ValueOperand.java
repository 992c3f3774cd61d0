package com.pb.spectrum.api.persistence.query;

/**
 * A value, an array of values, or the bind marker.
 */
public class ValueOperand implements Operand {

	private final Object value;

	public ValueOperand(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
