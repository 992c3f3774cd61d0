/*
 * Holds one arithmetic operation and its operands, which Clause's marker count walks to find bind
 * markers.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.Arrays;
import java.util.List;

/**
 * Arithmetic over operands.
 */
public class Operator implements Operand {

	public enum Type {
		ADD, SUBTRACT, MULTIPLY, DIVIDE
	}

	private final Type type;
	private final List<Operand> operands;

	public Operator(Type type, Operand... operands) {
		this.type = type;
		// The list is fixed-size, so operands cannot be added after construction.
		this.operands = Arrays.asList(operands);
	}

	public Type getType() {
		return type;
	}

	public List<Operand> getOperands() {
		return operands;
	}
}
