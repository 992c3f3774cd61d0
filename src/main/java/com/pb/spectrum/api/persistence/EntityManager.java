/*
 * Declares what a caller can do with one schema's entities. It covers storing an entity, finding
 * or removing one by key, removing by a delete statement, and bulk updates. Queries are built
 * either from a statement builder's select or from a raw graph statement plus the class to map
 * rows into.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.List;
import java.util.Set;

/**
 * Stores, reads, queries, updates and deletes the entities of one schema.
 */
public interface EntityManager {

	<T> T persist(T entity) throws PersistenceException;

	<T> void remove(Class<T> entityClass, Object key) throws PersistenceException;

	void remove(Delete delete);

	void update(Update update);

	/**
	 * Takes several Update statements in one call, instead of one update call per statement.
	 */
	void batchUpdate(List<Update> updates);

	<T> T find(Class<T> entityClass, Object key) throws PersistenceException;

	StatementBuilder createStatementBuilder() throws PersistenceException;

	<T> Query<T> createQuery(Select select) throws PersistenceException;

	/**
	 * The raw Class names the entity type that each result row is mapped into.
	 */
	@SuppressWarnings("rawtypes")
	<T> Query<T> createQuery(GraphStatement graphStatement, Class entityClass) throws PersistenceException;

	/**
	 * Registration and unregistration both take the entity class, the same class later passed to
	 * find and select.
	 */
	void registerEntity(Class<?> entityType);

	void unregisterEntity(Class<?> entityType);

	Set<GraphSchema> getGraphSchemas();
}
