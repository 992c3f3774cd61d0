/*
 * Describes the conditions of a where clause as a tree, and counts the bind markers each one holds
 * so that the statement's parameters can be matched to them in order. Composite clauses join other
 * clauses with AND or OR, and the other kinds compare, range-test, nest or test existence on
 * operands. The private count walks whatever a clause holds: value operands, trim operands,
 * arithmetic operators and inner clauses. It adds one for each bind marker it reaches.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition of a where clause.
 */
public interface Clause {

	/**
	 * Must equal the number of parameters a statement supplies for this clause, taken left to
	 * right.
	 */
	int getBindMarkerCount();

	/**
	 * Recurses into the wrapped value, the trimmed operand, each operator operand or an inner
	 * clause. Anything else, such as a FieldOperand or a plain value, counts 1 only when it is the
	 * bind marker itself.
	 */
	private static int count(Object value) {
		if (value instanceof ValueOperand) {
			return count(((ValueOperand) value).getValue());
		} else if (value instanceof TrimOperand) {
			return count(((TrimOperand) value).getOperand());
		} else if (value instanceof Operator) {
			// Sums over all operands, so for ADD of a field and ValueOperand(BIND_MARKER) the
			// result is 0 + 1 = 1.
			return ((Operator) value).getOperands().stream().mapToInt(Clause::count).sum();
		} else if (value instanceof Clause) {
			return ((Clause) value).getBindMarkerCount();
		}
		// The marker's class overrides only toString, so this is an identity match, and a null
		// value counts 0.
		return Filterable.BIND_MARKER.equals(value) ? 1 : 0;
	}

	/** clauses joined by "AND" or "OR" */
	class CompositeClause implements Clause {

		private final String op;
		private final List<Clause> clauses;

		public CompositeClause(String op, Clause... clauses) {
			this.op = op;
			// Copies into an ArrayList because the Arrays.asList view is fixed-size and addClause
			// must be able to append.
			this.clauses = new ArrayList<>(Arrays.asList(clauses));
		}

		public CompositeClause addClause(Clause clause) {
			clauses.add(clause);
			return this;
		}

		public List<Clause> getClauses() {
			return clauses;
		}

		public String getOp() {
			return op;
		}

		@Override
		public int getBindMarkerCount() {
			// An empty composite counts 0. The count for and(eq("a", bindMarker()), eq("b", 5)) is
			// 1 + 0 = 1.
			return clauses.stream().mapToInt(Clause::getBindMarkerCount).sum();
		}
	}

	/** left side between two values, both included */
	class BetweenClause implements Clause {

		private final Operand leftSide;
		private final Object fromValue;
		private final Object toValue;

		public BetweenClause(Operand leftSide, Object fromValue, Object toValue) {
			this.leftSide = leftSide;
			this.fromValue = fromValue;
			this.toValue = toValue;
		}

		public Operand getLeftSide() {
			return leftSide;
		}

		public Object getFromValue() {
			return fromValue;
		}

		public Object getToValue() {
			return toValue;
		}

		@Override
		public int getBindMarkerCount() {
			// From and to are raw objects, not operands, so BetweenClause(field, BIND_MARKER,
			// BIND_MARKER) counts 0 + 1 + 1 = 2.
			return count(leftSide) + count(fromValue) + count(toValue);
		}
	}

	/** the relationship that a field names exists, or with not, does not */
	class ExistsClause implements Clause {

		private final Operand leftOperand;
		private final boolean not;

		public ExistsClause(Operand leftOperand, boolean not) {
			this.leftOperand = leftOperand;
			this.not = not;
		}

		public Operand getLeftOperand() {
			return leftOperand;
		}

		public boolean isNot() {
			return not;
		}

		@Override
		public int getBindMarkerCount() {
			// Existence tests take no value, so they never consume a parameter.
			return 0;
		}
	}

	/** "CONTAINS" (a list holds a value) or "CONTAINS TEXT" (a string holds a text), or with not, does not */
	class NestedClause implements Clause {

		private final Operand leftOperand;
		private final String op;
		private final Clause clause;
		private final boolean not;

		public NestedClause(Operand leftOperand, String op, Clause clause, boolean not) {
			this.leftOperand = leftOperand;
			this.op = op;
			this.clause = clause;
			this.not = not;
		}

		public Operand getLeftOperand() {
			return leftOperand;
		}

		public String getOp() {
			return op;
		}

		public Clause getClause() {
			return clause;
		}

		public boolean isNot() {
			return not;
		}

		@Override
		public int getBindMarkerCount() {
			// The inner clause is counted through its own getBindMarkerCount.
			return count(leftOperand) + count(clause);
		}
	}

	/** two operands compared by "=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;", "&gt;=", "=~", "LIKE", "NOT LIKE", "IN" or "NOT IN" */
	class OperandClause implements Clause {

		private final Operand leftOperand;
		private final String op;
		private final Operand rightOperand;

		public OperandClause(Operand leftOperand, String op, Operand rightOperand) {
			this.leftOperand = leftOperand;
			this.op = op;
			this.rightOperand = rightOperand;
		}

		public Operand getLeftOperand() {
			return leftOperand;
		}

		public String getOp() {
			return op;
		}

		public Operand getRightOperand() {
			return rightOperand;
		}

		@Override
		public int getBindMarkerCount() {
			return count(leftOperand) + count(rightOperand);
		}
	}

	/** a value, as the inner clause of a nested clause */
	class ValueClause implements Clause {

		private final Object value;

		public ValueClause(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public int getBindMarkerCount() {
			// A ValueClause holding BIND_MARKER counts 1, and any other value counts 0.
			return count(value);
		}
	}
}
