package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.QueryFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.List;

/**
 * Maps one entity class onto the graph store. The create methods return a Command rather than
 * writing anything. In GraphEntityMapper each of them first checks that the type is registered and
 * then only builds the command, with no persister call. Both createQuery overloads return a Query
 * over the same entity type. find takes a vertex id and returns null when no record matches. read
 * takes a vertex the caller already holds and is meant for read-only types such as views and
 * aggregates. getPersistentType exposes the metadata this mapper was built from.
 */
public interface EntityMapper extends QueryFactory {
	
	/**
	 * Convert an object to a database document and 
	 * cascade the persist operation to any objects it references.
	 * In the case that the document already existed, it will be updated.
	 * 
	 * @param obj              the object instance. must not be null.
	 * @throws                 PersistenceException an error has occured
	 */
	Command createPersistCommand(String tenantId, Object obj) 
			throws PersistenceException;
	
	/**
	 * Remove the document containing the specified id field.
	 * 
	 * @param                  objectClass the object class
	 * @param id               the object id (vertex id). must not be null.
	 * @throws                 PersistenceException an error has occured
	 */
	Command createRemoveCommand(String tenantId, Class objectClass, Object id) 
			throws PersistenceException;
	
	/**
	 * Remove records matching delete statement.
	 * 
	 * @param deleteStatement  a delete statement. must not be null.
	 */
	Command createRemoveCommand(String tenantId, DeleteStatement deleteStatement)
			throws PersistenceException;
	
	/**
	 * Update all records matching update statement.
	 * 
	 * @param                  updateStatement
	 */
	Command createUpdateCommand(String tenantId, UpdateStatement updateStatement)
			throws PersistenceException;
	
	/**
	 * Update all records matching update statement.
	 * 
	 * @param                  the update statements
	 */
	Command createUpdateCommand(String tenantId, List<UpdateStatement> updateStatements)
			throws PersistenceException;
	
	/**
	 * Find the object having the specified object (vertex) id.
	 * 
	 * @param id               the object (vertex) id. must not be null.
	 * @return                 the persistent object or null if there is no such record.
	 */
	Object find(Object id);
	
	/**
	 * Query records on document store using Query Language select statement.
	 * 
	 * @param               	select   a select statement to convert
	 * @return                          a query
	 * @throws  				PersistenceException an error has occured
	 */
	@Override
	<T> Query<T> createQuery(SelectStatement select)
			throws PersistenceException;
	
	/**
	 * Execute a traversal (graph query)
	 * 
	 * @param               	statement   a graph statement to convert
	 * @return                          a query
	 * @throws  				PersistenceException an error has occured
	 */
	<T> Query<T> createQuery(GraphStatement statement)
			throws PersistenceException;

	/**
	 * Get persistent class.
	 * 
	 * @return                 the entity class for this map
	 */
	NodeEntityPersistentType getPersistentType();
	
	/**
	 * For read-only (views, aggregates)
	 * @param vertex
	 */
	<T> T read(Vertex vertex);
	
}
