/*
 * Builds one entity manager per schema and keeps each one in a concurrent map keyed by a
 * normalized schema name. Each new manager receives the mapper manager, graph executor and schema
 * manager set on this factory, so the setters must be called before createEntityManager. Creation
 * and lookup both normalize the name by turning spaces into underscores and lowercasing it. As a
 * result, "My Schema" and "my_schema" reach the same entry. A JMX operation asks every stored
 * manager to dump its repository to XML.
 */
package com.pb.spectrum.platform.server.common.persistence.core.entity.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.EntityManagerFactory;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.platform.server.common.persistence.core.entity.EntityManagerLookup;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperManager;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.common.persistence:manager=EntityManagerFactory", description = "EntityManagerFactory MBean")
public class EntityManagerFactoryImpl implements EntityManagerFactory,
		EntityManagerLookup {

	private EntityMapperManager entityMapperManager;
	private GraphExecutor graphExecutor;
	private SchemaManager schemaManager;

	/**
	 * Keyed by the converted schema name; creating a manager for a name already present replaces
	 * the earlier manager in the map.
	 */
	private ConcurrentMap<String, EntityManagerImpl> entityManagers = new ConcurrentHashMap<String, EntityManagerImpl>();

	public EntityManagerFactoryImpl() {
	}

	public void setEntityMapperManager(EntityMapperManager mapperMgr) {
		this.entityMapperManager = mapperMgr;
	}

	public void setGraphExecutor(GraphExecutor graphExecutor) {
		this.graphExecutor = graphExecutor;
	}

	public void setSchemaManager(SchemaManager schemaManager) {
		this.schemaManager = schemaManager;
	}

	@Override
	public EntityManager createEntityManager(String schema) {
		return create(schema);
	}

	private EntityManagerImpl create(String schema) {
		String updatedSchema = getConvertedName(schema);
		EntityManagerImpl entityManager = new EntityManagerImpl();
		entityManager.setEntityMapperManager(this.entityMapperManager);
		entityManager.setSchema(updatedSchema);
		entityManager.setSchemaManager(this.schemaManager);
		entityManager.setGraphExecutor(this.graphExecutor);
		// create schema, if needed
		entityManager.initialize();
		// Stored only after initialize returns, so a schema generation that throws leaves no entry
		// for findEntityManager.
		entityManagers.put(updatedSchema, entityManager);
		return entityManager;
	}

	public EntityManager findEntityManager(String schema) {
		// Returns null when no manager was created for this converted name.
		return entityManagers.get(getConvertedName(schema));
	}

	@ManagedOperation(description="Dump repository in xml format")	
    @ManagedOperationParameter(name="entities", description="Comma separated list of entities to dump")
	public void dumpEntities(String entities) throws Exception {
		// Managers dump one after another; an exception from one stops the rest.
		for(EntityManagerImpl entityManager : entityManagers.values()) {
			entityManager.dumpRepository(entities);
		}
	}
      
	private String getConvertedName(String schema) {
		// Example: "Sales Data" becomes "sales_data"; a null schema throws NullPointerException.
		return schema.replace(" ", "_").toLowerCase();
	}
}
