package com.pb.spectrum.api.persistence.query;

/**
 * A field of the entity, or with a dot, a field of a related entity (e.g. "address.city").
 */
public class FieldOperand implements Operand {

	private final String name;

	public FieldOperand(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
