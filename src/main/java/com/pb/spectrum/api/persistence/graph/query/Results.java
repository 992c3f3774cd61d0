/*
 * Builds the result items of graph statements as Expression objects. Each Expression holds an
 * optional aggregate function name, the operand it applies to, and an optional output name. Plain
 * results leave the function null, and count has no operand at all. The as() method names a copy
 * instead of changing the original. For example, sum(Operands.field("b", "pages")).as("total")
 * gives function "sum", operand b.pages and name "total". Without as, the name stays null.
 */
package com.pb.spectrum.api.persistence.graph.query;

/**
 * Builds the results of graph statements.
 */
public class Results {

	public static Result alias(String alias) {
		// The function is null, so the alias is returned as it stands, with no aggregate applied.
		return new Expression(null, Operands.alias(alias), null);
	}

	public static Result field(String alias, String field) {
		return new Expression(null, Operands.field(alias, field), null);
	}

	public static Result id(String alias) {
		return new Expression(null, Operands.id(alias), null);
	}

	public static Result min(Operand operand) {
		return new Expression("min", operand, null);
	}

	public static Result max(Operand operand) {
		return new Expression("max", operand, null);
	}

	public static Result avg(Operand operand) {
		return new Expression("avg", operand, null);
	}

	public static Result sum(Operand operand) {
		return new Expression("sum", operand, null);
	}

	/** the distinct values of the operand */
	public static Result distinct(Operand operand) {
		// The function string "distinct" is stored exactly like the aggregate names above it.
		return new Expression("distinct", operand, null);
	}

	/** the number of rows */
	public static Result count() {
		// The operand is null because counting rows needs no value to apply to.
		return new Expression("count", null, null);
	}

	/** an operand, or an aggregate function of it, with an optional name */
	public static class Expression implements Result {

		private final String function;
		private final Operand operand;
		private final String name;

		Expression(String function, Operand operand, String name) {
			this.function = function;
			this.operand = operand;
			this.name = name;
		}

		@Override
		public Result as(String name) {
			// Returns a new Expression and leaves this one unchanged, so one unnamed result can be
			// reused under several names.
			return new Expression(function, operand, name);
		}

		public String getFunction() {
			return function;
		}

		public Operand getOperand() {
			return operand;
		}

		public String getName() {
			return name;
		}
	}
}
