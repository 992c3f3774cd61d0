/*
 * Assembles an entity mapper for a schema and entity class from collaborators injected through
 * setters, all of which must be set before createEntityMapper is called. Each call builds a new
 * persistent type description and persister and wraps them with the shared schema generator,
 * statement factory and graph provider; nothing is cached here.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;

public class GraphEntityMapperFactory implements EntityMapperFactory {

	private PersistentTypeFactory persistentTypeFactory;
	private EntityPersisterFactory entityPersisterFactory;
	private SchemaGenerator schemaGenerator;
	private GraphStatementFactory graphStatementFactory;
	private GraphTransactionFactory transactionFactory;
	private GraphProvider graphProvider;
	
	public void setPersistentTypeFactory(
			PersistentTypeFactory persistentTypeFactory) {
		this.persistentTypeFactory = persistentTypeFactory;
	}

	public void setEntityPersisterFactory(
			EntityPersisterFactory entityPersisterFactory) {
		this.entityPersisterFactory = entityPersisterFactory;
	}

	public void setSchemaGenerator(SchemaGenerator schemaGenerator) {
		this.schemaGenerator = schemaGenerator;
	}

	public void setTransactionFactory(GraphTransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}

	public void setGraphStatementFactory(
			GraphStatementFactory graphStatementFactory) {
		this.graphStatementFactory = graphStatementFactory;
	}

	public void setGraphProvider(
			GraphProvider graphProvider) {
		this.graphProvider = graphProvider;
	}

	public EntityMapper createEntityMapper(String schema, Class objectClass)
			throws MapperValidationException {
		// The cast assumes the type factory returns a node entity type for this class; any other
		// type fails with ClassCastException.
		NodeEntityPersistentType entityPersistentType = 
			(NodeEntityPersistentType)persistentTypeFactory
			.create(schema, objectClass);
		// A new persister on every call; with GraphEntityPersisterFactory it also replaces any
		// persister registered earlier for an equal type.
		EntityPersister entityPersister = 
			entityPersisterFactory.create(entityPersistentType);
		return new GraphEntityMapper(
				schemaGenerator, entityPersistentType, entityPersister, 
				transactionFactory, graphStatementFactory, graphProvider);
	}

}
