/*
 * Builds the operand tree of graph statements through static factories. There are three node
 * kinds. ValueOperand carries a value. FieldOperand carries an alias and a property name, or the
 * alias itself when the name is null. FunctionOperand carries a function string over child
 * operands. Arithmetic and id are plain FunctionOperands whose function string is the operator
 * symbol or "id". Nodes are built bottom-up by nesting calls. For example, add(field("b", "year"),
 * value(1)) is a "+" function over a field node and a value node.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the operands of graph statements.
 */
public class Operands {

	public static Operand field(String alias, String name) {
		return new FieldOperand(alias, name);
	}

	public static Operand alias(String alias) {
		// A null name is what marks the whole alias rather than one of its properties.
		return new FieldOperand(alias, null);
	}

	public static Operand id(String alias) {
		// This yields FunctionOperand("id", [FieldOperand(alias, null)]), the id function applied
		// to the alias itself.
		return new FunctionOperand("id", alias(alias));
	}

	public static Operand value(Object value) {
		return new ValueOperand(value);
	}

	public static Operand values(Object[] values) {
		// The whole array becomes one ValueOperand holding a list, the form the IN comparison
		// takes on its right. A null array makes Arrays.asList throw NullPointerException.
		return new ValueOperand(Arrays.asList(values));
	}

	public static Operand add(Operand... operands) {
		// Any number of operands fits in one node. For example, add(a, b, c) is one "+" node with
		// three children.
		return new FunctionOperand("+", operands);
	}

	public static Operand subtract(Operand... operands) {
		return new FunctionOperand("-", operands);
	}

	public static Operand multiply(Operand... operands) {
		return new FunctionOperand("*", operands);
	}

	public static Operand divide(Operand... operands) {
		return new FunctionOperand("/", operands);
	}

	public static Operand trim(Operand operand) {
		return new FunctionOperand("trim", operand);
	}

	/** a value, passed as a parameter */
	public static class ValueOperand implements Operand {

		private final Object value;

		ValueOperand(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	/** a property of an alias, or with no name, the alias itself */
	public static class FieldOperand implements Operand {

		private final String alias;
		private final String name;

		FieldOperand(String alias, String name) {
			this.alias = alias;
			this.name = name;
		}

		public String getAlias() {
			return alias;
		}

		public String getName() {
			return name;
		}
	}

	/** a function, or an arithmetic operator (+, -, *, /) between the operands */
	public static class FunctionOperand implements Operand {

		private final String function;
		private final List<Operand> operands;

		FunctionOperand(String function, Operand... operands) {
			this.function = function;
			// A fixed-size view of the varargs array; with no operands it is an empty list.
			this.operands = Arrays.asList(operands);
		}

		public String getFunction() {
			return function;
		}

		public List<Operand> getOperands() {
			return operands;
		}
	}
}
