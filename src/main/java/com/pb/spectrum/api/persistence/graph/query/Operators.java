package com.pb.spectrum.api.persistence.graph.query;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the conditions of graph statements.
 */
public class Operators {

	public static Operator and(Operator... operators) {
		return new LogicalOperator("AND", operators);
	}

	public static Operator or(Operator... operators) {
		return new LogicalOperator("OR", operators);
	}

	public static Operator not(Operator operator) {
		return new LogicalOperator("NOT", operator);
	}

	public static Operator eq(Operand left, Operand right) {
		return new Comparison(left, "=", right);
	}

	public static Operator neq(Operand left, Operand right) {
		return new Comparison(left, "<>", right);
	}

	public static Operator lt(Operand left, Operand right) {
		return new Comparison(left, "<", right);
	}

	public static Operator lte(Operand left, Operand right) {
		return new Comparison(left, "<=", right);
	}

	public static Operator gt(Operand left, Operand right) {
		return new Comparison(left, ">", right);
	}

	public static Operator gte(Operand left, Operand right) {
		return new Comparison(left, ">=", right);
	}

	/** the left value is one of the right list */
	public static Operator in(Operand left, Operand right) {
		return new Comparison(left, "IN", right);
	}

	/** the left string contains the right string */
	public static Operator contains(Operand left, Operand right) {
		return new Comparison(left, "CONTAINS", right);
	}

	public static Operator regex(Operand left, String regex) {
		return new Comparison(left, "=~", Operands.value(regex));
	}

	public static Operator isNull(Operands.FieldOperand field) {
		return new Comparison(field, "IS NULL", null);
	}

	/** the vertex of the alias has an edge of the type, in either direction */
	public static Operator hasRelationship(Operand alias, String type) {
		return new Comparison(alias, "HAS", Operands.value(type));
	}

	/** "AND" or "OR" of the operators, or "NOT" of one */
	public static class LogicalOperator implements Operator {

		private final String op;
		private final List<Operator> operators;

		LogicalOperator(String op, Operator... operators) {
			this.op = op;
			this.operators = Arrays.asList(operators);
		}

		public String getOp() {
			return op;
		}

		public List<Operator> getOperators() {
			return operators;
		}
	}

	/** a comparison of two operands; "IS NULL" has no right operand, "HAS" takes an edge type */
	public static class Comparison implements Operator {

		private final Operand left;
		private final String op;
		private final Operand right;

		Comparison(Operand left, String op, Operand right) {
			this.left = left;
			this.op = op;
			this.right = right;
		}

		public Operand getLeft() {
			return left;
		}

		public String getOp() {
			return op;
		}

		public Operand getRight() {
			return right;
		}
	}
}
