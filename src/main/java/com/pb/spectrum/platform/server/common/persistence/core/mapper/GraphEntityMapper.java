/*
 * Turns entity operations for one persistent type into commands and queries that act on a graph
 * store. Each write method first confirms through the schema generator that the type is registered
 * in the schema named by the tenant id. It then wraps the shared entity persister in a save,
 * delete, bulk delete, bulk update or batch update command for the caller to execute. Select
 * statements are translated into graph statements and wrapped in aggregate or ordinary graph
 * queries. find and read instead fetch the current graph from the provider and call the persister
 * at once.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AggregateSelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphAggregateQuery;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphQuery;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BatchUpdateCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BulkDeleteCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BulkUpdateCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.DeleteCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.SaveCommand;

import java.util.List;

class GraphEntityMapper implements EntityMapper {

	/**
	 * Consulted before each write, each select query and find, with the tenant id or the
	 * statement's own schema as the schema name.
	 */
	private SchemaGenerator schemaGenerator;
	private NodeEntityPersistentType nodeEntityPersistentType;
	/**
	 * Shared by every command and query this mapper creates; it does the actual marshalling and
	 * graph writes.
	 */
	private EntityPersister entityPersister;
	private GraphStatementFactory graphStatementFactory;
	private GraphProvider graphProvider;
	
	GraphEntityMapper(
			SchemaGenerator schemaGenerator,
			NodeEntityPersistentType nodeEntityPersistentType,
			EntityPersister entityPersister,
			GraphTransactionFactory transactionFactory,
			GraphStatementFactory graphStatementFactory,
			GraphProvider graphProvider) {
		this.schemaGenerator = schemaGenerator;
		this.nodeEntityPersistentType = nodeEntityPersistentType;
		this.entityPersister = entityPersister;
		this.graphStatementFactory = graphStatementFactory;
		this.graphProvider = graphProvider;
	}
	
	@Override
	public Command createPersistCommand(
			String tenantId, Object entity) throws PersistenceException {
		// Checking at creation means an unregistered type fails with PersistenceException before
		// any command is built.
		checkTypeExists(tenantId);
		return new SaveCommand(
				tenantId, nodeEntityPersistentType, entityPersister, entity);
	}

	@Override
	public Command createRemoveCommand(
			String tenantId, Class objectClass, Object id) 
			throws PersistenceException {
		checkTypeExists(tenantId);
		return new DeleteCommand(tenantId, entityPersister, id);
	}
	
	@Override
	public Command createRemoveCommand(
			String tenantId, DeleteStatement deleteStatement)
			throws PersistenceException {
		checkTypeExists(tenantId);
		return new BulkDeleteCommand(deleteStatement, entityPersister);
	}
	
	@Override
	public Command createUpdateCommand(
			String tenantId, UpdateStatement updateStatement)
			throws PersistenceException {
		checkTypeExists(tenantId);
		return new BulkUpdateCommand(updateStatement, entityPersister);
	}
	
	@Override
	public Command createUpdateCommand(
			String tenantId, List<UpdateStatement> updateStatements)
			throws PersistenceException {
		checkTypeExists(tenantId);
		return new BatchUpdateCommand(updateStatements, entityPersister);
	}
	
	@Override
	public <T> Query<T> createQuery(SelectStatement selectStatement)
			throws PersistenceException {
		// Select statements carry their own schema, so the check uses it rather than a tenant id.
		checkTypeExists(selectStatement.getSchema());
		// The aggregate query receives only the translated statement and the provider, not the
		// entity persister.
		if (selectStatement instanceof AggregateSelectStatement) {
			AggregateSelectStatement aggregateSelect = 
					(AggregateSelectStatement)selectStatement;
			GraphStatement graphStatement = 
					graphStatementFactory.create(aggregateSelect);
			// The cast through Query<?> lets the aggregate query be returned as Query<T>; because
			// of erasure the element type is not checked at runtime.
			return (Query<T>) (Query<?>) new GraphAggregateQuery<T>(graphStatement, graphProvider);
		} else {
			GraphStatement graphStatement = 
					graphStatementFactory.create(selectStatement);
			return new GraphQuery<T>(graphStatement, entityPersister, graphProvider);
		}
	}
	
	/**
	 * Create a query from a graph statement.
	 */
	@Override
	public <T> Query<T> createQuery(GraphStatement graphStatement) 
			throws PersistenceException {
		// The statement is used as given, with no translation and no schema check.
		return new GraphQuery<T>(graphStatement, entityPersister, 
				graphProvider);
	}

	@Override
	public Object find(Object id) {
		// find has no tenant argument, so the check uses the schema recorded on the persistent
		// type.
		checkTypeExists(nodeEntityPersistentType.getSchema());
		Graph graph = graphProvider.getGraph();
		// Runs immediately on the provider's current graph and returns null when no vertex matches
		// the key.
		return entityPersister.find(id, graph);
	}

	@Override
	public NodeEntityPersistentType getPersistentType() {
		return nodeEntityPersistentType;
	}
	@Override
	public <T> T read(Vertex vertex) {
		// No schema check here, and the cast to T is unchecked, so a wrong T fails only where the
		// result is used.
		Graph graph = graphProvider.getGraph();
		return (T)entityPersister.read(vertex, graph);
	}
	
	/**
	 * PersistenceException is thrown without a throws clause here, so it is unchecked; the message
	 * names the type missing from the schema.
	 */
	private void checkTypeExists(String schema) {
		if (!schemaGenerator.typeExists(
				schema, nodeEntityPersistentType)) {
			throw new PersistenceException(
					"Type has not been registered with schema: " + 
					nodeEntityPersistentType.getTypeName());
		}
	}
		
}
