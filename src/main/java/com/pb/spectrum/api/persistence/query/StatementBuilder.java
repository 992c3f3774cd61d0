/*
 * Supplies static helpers that build where-clause conditions, and leaves it to subclasses to
 * create select, aggregate-select, delete and update statements for an entity class.
 */
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.Update;

/**
 * Builds the statements of a schema, and the clauses of their where.
 */
public abstract class StatementBuilder {

	public static Clause.CompositeClause and(Clause... clauses) {
		return new Clause.CompositeClause("AND", clauses);
	}

	public static Clause eq(String field, Object value) {
		return new Clause.OperandClause(new FieldOperand(field), "=", new ValueOperand(value));
	}

	/**
	 * Pass the result as a value, e.g. eq("name", bindMarker()), so the clause counts one marker
	 * to be filled by a parameter.
	 */
	public static Object bindMarker() {
		return Filterable.BIND_MARKER;
	}

	public static Clause isNotNull(String field) {
		// The null value is not the bind marker, so this clause counts 0 markers and takes no
		// parameter.
		return new Clause.OperandClause(new FieldOperand(field), "<>", new ValueOperand(null));
	}

	@SuppressWarnings("rawtypes")
	public abstract Select select(Class entityClass);

	@SuppressWarnings("rawtypes")
	public abstract AggregateSelect selectAggregate(Class entityClass);

	@SuppressWarnings("rawtypes")
	public abstract Delete delete(Class entityClass);

	@SuppressWarnings("rawtypes")
	public abstract Update update(Class entityClass);
}
