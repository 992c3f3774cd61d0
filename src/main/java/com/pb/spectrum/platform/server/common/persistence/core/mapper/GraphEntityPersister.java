/*
 * Converts entity objects of one node type to graph vertices and back, leaving graph access to
 * GraphSupport. Writes build a labelled vertex, let each field marshaller copy its field onto it,
 * then save it. Key-based deletes and finds first turn the key object into column values.
 * Statement-based bulk operations pass straight to GraphSupport. Reads create a new instance for
 * every field marshaller to fill, or hand the vertex to the persister registered for the type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphSupport;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphEntityPersister implements EntityPersister {

	private static final Logger logger = LoggerFactory.getLogger(GraphEntityPersister.class);

	private NodeEntityPersistentType nodeEntityPersistentType;
	/**
	 * Applied in list order on both write and read; the factory puts the key marshaller first.
	 */
	private List<FieldMarshaller> fieldMarshallers;
	private EntityPersisterLookup entityPersisterLookup;
	private VertexFactory vertexFactory;
	private GraphSupport graphSupport; 

	GraphEntityPersister(
			final NodeEntityPersistentType nodeEntityPersistentType,
			final List<FieldMarshaller> fieldMarshallers,
			final EntityPersisterLookup entityPersisterLookup,
			final VertexFactory vertexFactory,
			final GraphSupport graphSupport) {
		this.nodeEntityPersistentType = nodeEntityPersistentType;
		this.fieldMarshallers = fieldMarshallers;
		this.entityPersisterLookup = entityPersisterLookup;
		this.vertexFactory = vertexFactory;
		this.graphSupport = graphSupport;
	}

	/**
	 * Returns true for any key and graph without touching the graph.
	 */
	@Override
	public boolean exists(Object key, Graph graph) {
		return true;
	}
	
	@Override
	public void create(Object obj, Graph graph) {
		// Creation and update share one path: both build a new vertex and save it.
		update(obj, graph);
	}
	
	@Override
	public void update(Object obj, Graph graph) {
		assert obj != null : "instance cannot be null";
		assert graph != null : "graph cannot be null";

		// Create vertex with appropriate labels
		List<String> labels = GraphUtil.createLabels(nodeEntityPersistentType);
		// One map is shared by all marshallers of this call and seeded with obj mapped to its
		// vertex, so a marshaller meeting obj again can look it up.
		Map<Object, Vertex> vertexMap = new HashMap<Object, Vertex>();
		Vertex vertex = vertexFactory.vertex(
				labels.toArray(new String[labels.size()]));
		vertexMap.put(obj, vertex);
		
		// Marshal attributes
		for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
			fieldMarshaller.marshal(obj, vertex, vertexMap, graph);
		}

		// Save the vertex
		graphSupport.save(graph, vertex, nodeEntityPersistentType);
		
		logger.debug("create/update():  updated graph: {}", vertex.getId());
	}
	
	@Override
	public void delete(Object key, Graph graph) {
		assert key != null : "instance cannot be null";
		assert graph != null : "graph cannot be null";
		List<String> keyNames = nodeEntityPersistentType.getKeyPersistentField()
				.getColumnNames();
		List<Object> keyValues = nodeEntityPersistentType.getKeyPersistentField()
				.getKeyValues(key);
		Map<String, Object> keys = new HashMap<>();
		// Pairs names and values by position: key columns [a, b] with values [1, 2] give {a=1,
		// b=2}. A value list shorter than the name list throws IndexOutOfBoundsException, and a
		// duplicate name keeps the last value.
		for (int i = 0; i < keyNames.size(); i++) {
			keys.put(keyNames.get(i), keyValues.get(i));
		}
		graphSupport.remove(graph, keys, nodeEntityPersistentType);
		logger.debug("delete(): {}", keyValues);
	}
	
	@Override
	public void bulkDelete(
			DeleteStatement deleteStatement, Graph graph) {
		assert deleteStatement != null : "deleteStatement cannot be null";
		assert graph != null : "graph cannot be null";
		graphSupport.execute(graph, deleteStatement);
		logger.debug("bulkDelete(): {}", deleteStatement);
	}
	
	@Override
	public void bulkUpdate(
			UpdateStatement updateStatement, Graph graph) {
		assert updateStatement != null : "updateStatement cannot be null";
		assert graph != null : "graph cannot be null";
		graphSupport.execute(graph, updateStatement);
		logger.debug("bulkUpdate(): {}", updateStatement);
	}
	
	@Override
	public void batchUpdate(
			List<UpdateStatement> updateStatements, Graph graph) {
		// Runs the statements in list order, each through bulkUpdate; an exception stops the rest,
		// and an empty list does nothing.
		updateStatements.forEach(updateStatement -> {
			bulkUpdate(updateStatement, graph);
		});
	}
	
	@Override
	public Object find(Object key, Graph graph) {
		List<Object> keyValues = nodeEntityPersistentType
				.getKeyPersistentField().getKeyValues(key);
		Vertex vertex = load(graph, keyValues);
		logger.debug("find(): found document {}", vertex);
		if (vertex == null) {
			return null;
		} else {
			logger.debug("find(): found document {}", vertex.getId());
			return read(vertex, graph);
		}
	}
	
	@Override
	public Object read(Vertex vertex, Graph graph) {
		if (vertex == null) {
			return null;
		}
		try {
			// Read-only types are unmarshalled here; other types look up the persister registered
			// for the same type, which with GraphEntityPersisterFactory is the one created last.
			EntityPersister classPersister = 
					nodeEntityPersistentType.isReadOnly() ?
					this : entityPersisterLookup.getEntityPersister(nodeEntityPersistentType);
			
			// Unmarshal locally when nothing is registered or this is the registered persister;
			// otherwise the registered one, finding itself on its own lookup, does the work.
			if (classPersister == null || classPersister == this) {
				Map<Vertex, Object> vertexMap = new HashMap<>();
				// Class.newInstance needs an accessible no-argument constructor; any failure is
				// wrapped below.
				Object target = nodeEntityPersistentType.getType().newInstance();
				vertexMap.put(vertex, target);
				for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
					fieldMarshaller.unmarshal(vertex, target, vertexMap, graph);
				}
				return target;
			
			} else {
				logger.debug("finding entity persister for class {}", nodeEntityPersistentType);
				return classPersister.read(vertex, graph);
			}
			
		} catch (Exception e) {
			// Any exception, including an existing PersistenceException, is wrapped in a new
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
	
	/**
	 * Returns null without querying when the key yields no value list.
	 */
	private Vertex load(Graph graph, List<Object> keyValues) {
		if (keyValues == null) {
			return null;
		}
		return graphSupport.find(graph, keyValues, nodeEntityPersistentType);
	}

}
