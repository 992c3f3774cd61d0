/*
 * Builds a GraphEntityPersister for each node entity type, giving it one field marshaller per
 * field with the key field first. It records each persister in a map so it can later answer
 * lookups by type. It also passes itself as the lookup to every persister it creates, so those
 * persisters resolve each other through that map.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphSupport;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphEntityPersisterFactory 
	implements EntityPersisterFactory, EntityPersisterLookup{

	private FieldMarshallerFactory fieldMarshallerFactory;
	private GraphSupport graphSupport;
	private VertexFactory vertexFactory;
	/**
	 * Keyed by the persistent type's equals and hashCode; a later create for an equal type
	 * replaces the earlier entry.
	 */
	private Map<NodeEntityPersistentType,EntityPersister> entityPersisters = 
			new HashMap<NodeEntityPersistentType,EntityPersister>();

	public void setFieldMarshallerFactory(
			FieldMarshallerFactory fieldMarshallerFactory) {
		this.fieldMarshallerFactory = fieldMarshallerFactory;
	}

	public void setGraphSupport(GraphSupport graphSupport) {
		this.graphSupport = graphSupport;
	}
	
	public void setVertexFactory(VertexFactory vertexFactory) {
		this.vertexFactory = vertexFactory;
	}

	public EntityPersister create(NodeEntityPersistentType persistentType) {
		List<FieldMarshaller> fieldMarshallers = new ArrayList<FieldMarshaller>();
		
		FieldMarshaller keyFieldMarshaller = fieldMarshallerFactory
				.createFieldMarshaller(persistentType.getKeyPersistentField());
		fieldMarshallers.add(keyFieldMarshaller);
		
		// Every field from getAllFields gets its own marshaller after the key one, in the order
		// getAllFields returns them.
		for (PersistentField persistentField : persistentType
				.getAllFields()) {
			FieldMarshaller fieldMarshaller = fieldMarshallerFactory
					.createFieldMarshaller(persistentField);
			fieldMarshallers.add(fieldMarshaller);
		}
		EntityPersister entityPersister = new GraphEntityPersister(
				persistentType, fieldMarshallers, this, vertexFactory, graphSupport);
		this.entityPersisters.put(persistentType, entityPersister);
		return entityPersister;
	}

	@Override
	public EntityPersister getEntityPersister(NodeEntityPersistentType persistentType) {
		// Returns null for a null type or for one never passed to create.
		return persistentType != null ? entityPersisters.get(persistentType) : null;
	}

}
