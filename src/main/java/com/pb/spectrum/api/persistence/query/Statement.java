package com.pb.spectrum.api.persistence.query;

/**
 * A statement on the entities of one class in one schema.
 */
public interface Statement {

	String getSchema();

	String getTable();

	/**
	 * A raw Class, hence the suppressed warning; it is the class whose entities the statement
	 * addresses.
	 */
	@SuppressWarnings("rawtypes")
	Class getEntityClass();
}
