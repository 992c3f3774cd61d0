package com.pb.spectrum.api.persistence.query;

import java.util.List;

/**
 * A statement with a where clause whose bind markers are filled by parameters, in order.
 */
public interface Filterable extends Statement {

	/** stands for a value that a parameter gives */
	Object BIND_MARKER = new Object() {
		@Override
		public String toString() {
			return "?";
		}
	};

	Filterable where(Clause clause);

	Filterable addParameter(Object param);

	void clearParameters();

	List<Object> getParameters();

	Clause getWhereClause();
}
