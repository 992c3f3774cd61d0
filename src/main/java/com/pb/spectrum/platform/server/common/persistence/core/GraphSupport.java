/*
 * Finds, saves and removes vertices of a node entity type. It builds neutral statements, turns
 * them into GraphStatements through the injected GraphStatementFactory, and runs them on the given
 * Graph. All three setters must be called before use: find needs the StatementBuilder, and
 * removeNodes needs the GraphProvider's statement builder. Save, remove and delete follow one
 * pattern. A statement returns "key|id" strings under nodeKeys and relationshipKeys, and
 * removeNodes deletes the relationships first and then the nodes, one statement per id, in key
 * order.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphSupport provides graph specific methods for finding, saving and removing vertices.
 */
public class GraphSupport {

	private static final Logger logger = LoggerFactory.getLogger(GraphSupport.class);
	/**
	 * Result column names that removeNodes reads the ids to delete from.
	 */
	private static final String NODE_KEYS = "nodeKeys";
	private static final String RELATIONSHIP_KEYS = "relationshipKeys";
	
	private GraphStatementFactory graphStatementFactory;
	private StatementBuilder statementBuilder;
	private GraphProvider graphProvider;

	public void setGraphStatementFactory(GraphStatementFactory graphStatementFactory) {
		this.graphStatementFactory = graphStatementFactory;
	}
	
	public void setStatementBuilder(StatementBuilder statementBuilder) {
		this.statementBuilder = statementBuilder;
	}	
	
	public void setGraphProvider(GraphProvider graphProvider) {
		this.graphProvider = graphProvider;
	}
	
	/**
	 * Builds an AND with one clause per key field, taken in field order. A non-null value gives
	 * field = bind marker, and a null value gives field IS NOT NULL, so a null part matches any
	 * stored value. For example, fields [a, b] with values ["x", null] give a = ? AND b IS NOT
	 * NULL with the single parameter "x". keyValues needs at least as many entries as there are
	 * key fields, or get(i) throws. Returns the vertex under the first alias of the result, or
	 * null when nothing matches.
	 */
	public Vertex find(Graph graph, List<Object> keyValues, NodeEntityPersistentType nodeEntityPersistentType) {
		logger.debug("find: {} - {}", keyValues, nodeEntityPersistentType);

		Clause.CompositeClause compositeClause = StatementBuilder.and();
		final List<String> fieldNames = nodeEntityPersistentType.getKeyPersistentField().getFieldNames();
		for (int i = 0; i < fieldNames.size(); i++) {
			final String fieldName = fieldNames.get(i);
			final Object value = keyValues.get(i);
			if (value != null) {
				compositeClause.addClause(StatementBuilder.eq(fieldName, StatementBuilder.bindMarker()));
			} else {
				compositeClause.addClause(StatementBuilder.isNotNull(fieldName));
			}
		}
		Select select = (Select) statementBuilder.select(nodeEntityPersistentType.getType()).where(compositeClause);
		// Nulls are skipped here just as they got no bind marker above, so parameters stay aligned
		// with the markers.
		keyValues.stream().filter(Objects::nonNull).forEach(select::addParameter);
		GraphStatement statement = graphStatementFactory.create(select);
		GraphResult graphResult = graph.query(statement);
		if (!graphResult.isEmpty()) {
			return graphResult.getOne(graphResult.getFirstAlias(), Vertex.class);
		}
		return null;
	}	
	
	/**
	 * Key values are read from the vertex itself. Any existing entity with those keys is deleted
	 * before graph.save, so the save does not sit beside the old copy.
	 */
	public void save(Graph graph, Vertex vertex, NodeEntityPersistentType nodeEntityPersistentType) {
		logger.debug("save: {} - {}", vertex, nodeEntityPersistentType);
		Map<String, Object> keys = createKeys(nodeEntityPersistentType, vertex);
		GraphStatement deleteForUpdate = graphStatementFactory.createDeleteForUpdate(nodeEntityPersistentType.getSchema(), nodeEntityPersistentType.getType(), keys);
		if (deleteForUpdate != null) {
			GraphResult result = graph.execute(deleteForUpdate);
			removeNodes(graph, result);
		}
		graph.save(vertex);
	}
	
	public void remove(Graph graph, Map<String, Object> keys, NodeEntityPersistentType nodeEntityPersistentType) {
		logger.debug("vertex: {} - {}", keys, nodeEntityPersistentType);
		GraphStatement findForRemove = graphStatementFactory.createDelete(nodeEntityPersistentType.getSchema(), nodeEntityPersistentType.getType(), keys);
		GraphResult result = graph.execute(findForRemove);
		removeNodes(graph, result);		
	}	
	
	/**
	 * Each statement is run in list order, and its results are ignored.
	 */
	public void execute(Graph graph, Update update) {
		logger.debug("execute: {}", update);
		List<GraphStatement> statements = graphStatementFactory.create(update);
		statements.forEach(graph::execute);
	}
	
	public void execute(Graph graph, Delete delete) {
		logger.debug("execute: {}", delete);
		GraphStatement statement = graphStatementFactory.create(delete);
		GraphResult result = graph.execute(statement);
		removeNodes(graph, result);
	}	
	
	/**
	 * Relationships are deleted before nodes. A null or empty list skips that phase. Each id gets
	 * its own statement: relationships matched in both directions use the delete flag false, and
	 * nodes use true.
	 */
	public void removeNodes(Graph graph, GraphResult result) {
		List<String> relationshipKeys = result.get(RELATIONSHIP_KEYS, String.class);
		if (relationshipKeys != null && relationshipKeys.size() > 0) {
			// relationships are removed one by one, ordered by key
			List<KeyId> keyIds = relationshipKeys.stream().map(keyValue -> new KeyId(keyValue)).collect(Collectors.toList());
			// Collections.sort is stable, so equal keys keep their order. For example, ["b|7",
			// "a|3"] deletes id 3 before id 7.
			Collections.sort(keyIds);

			for (KeyId keyId : keyIds) {
				GraphStatement removeRelationships = graphProvider.getGraphStatementBuilder()
						.match(Criteria.match(null).relatesTo(Direction.BOTH, "n0").vertex(null))
						.where(Operators.eq(Operands.id("n0"), Operands.value(keyId.id)))
						.delete(false, Results.alias("n0"));
				graph.execute(removeRelationships);
			}
		}

		List<String> nodeKeys = result.get(NODE_KEYS, String.class);
		if (nodeKeys != null && nodeKeys.size() > 0) {
			List<KeyId> keyIds = nodeKeys.stream().map(keyValue -> new KeyId(keyValue)).collect(Collectors.toList());
			Collections.sort(keyIds);

			for (KeyId keyId : keyIds) {
				GraphStatement removeNodes = graphProvider.getGraphStatementBuilder()
						.match(Criteria.match("n0"))
						.where(Operators.eq(Operands.id("n0"), Operands.value(keyId.id)))
						.delete(true, Results.alias("n0"));
				graph.execute(removeNodes);
			}
		}
	}

	/**
	 * Maps each key column name to the vertex property of the same name. The resulting map is what
	 * the factory's delete statements match on.
	 */
	private Map<String, Object> createKeys(NodeEntityPersistentType nodeEntityPersistentType, Vertex vertex) {
		Map<String, Object> keys = new HashMap<>();
		final List<String> columnNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
		columnNames.forEach(columnName -> keys.put(columnName, vertex.getProperty(columnName)));
		return keys;
	}

	// a "key|id" value, ordered by its key part
	class KeyId implements Comparable<KeyId> {

		/**
		 * The id part is only used as the numeric graph id in delete statements. The key part only
		 * sets the order.
		 */
		private String key;
		private long id;

		/**
		 * The pipe is escaped because split takes a regex. For example, "person|42" gives key
		 * "person" and id 42. A value without a pipe throws ArrayIndexOutOfBoundsException, a
		 * non-numeric id throws NumberFormatException, and parts after the second are ignored.
		 */
		public KeyId(String value) {
			String[] parts = value.split("\\|");
			this.key = parts[0];
			this.id = Long.parseLong(parts[1]);
		}

		/**
		 * Compares keys only, so two entries with different ids but the same key compare as equal.
		 */
		@Override
		public int compareTo(KeyId o) {
			return this.key.compareTo(o.key);
		}
	}

}
