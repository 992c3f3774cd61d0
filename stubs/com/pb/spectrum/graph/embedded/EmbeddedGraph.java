/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * The graph of one Neo4j transaction, or with none, a graph that runs each call in a transaction of its own.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.GraphAggregateResult;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Emitter;
import com.pb.spectrum.api.persistence.graph.spi.EmitterContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EmbeddedGraph implements Graph {

	private final EmbeddedGraphDatabase database;
	private final Transaction transaction;

	EmbeddedGraph(EmbeddedGraphDatabase database, Transaction transaction) {
		this.database = database;
		this.transaction = transaction;
	}

	Transaction transaction() {
		return transaction;
	}

	@Override
	public GraphResult query(GraphStatement statement) {
		return run(tx -> result(tx, statement));
	}

	@Override
	public GraphResult execute(GraphStatement statement) {
		return run(tx -> result(tx, statement));
	}

	@Override
	public GraphAggregateResult aggregateQuery(GraphStatement statement) {
		return run(tx -> result(tx, statement));
	}

	@Override
	public void save(Vertex vertex) {
		run(tx -> node(tx, vertex, new IdentityHashMap<>(), true));
	}

	@Override
	public void save(Edge edge) {
		run(tx -> relationship(tx, (GraphEdge) edge, new IdentityHashMap<>()));
	}

	@Override
	public void remove(Edge edge) {
		Long id = ((GraphEdge) edge).getId();
		if (id != null) {
			run(tx -> {
				tx.getRelationshipById(id).delete();
				return null;
			});
		}
	}

	/** schema changes run in a transaction of their own */
	@Override
	public void createIndex(String label, String field, boolean unique, boolean primaryKey) {
		String name = CypherStatement.name((primaryKey ? EmbeddedGraphDatabase.KEY_PREFIX : unique ? "unique_" : "index_") + label + "_" + field);
		String pattern = " IF NOT EXISTS FOR (n:" + CypherStatement.name(label) + ")";
		String property = "n." + CypherStatement.name(field);
		schema(unique ? "CREATE CONSTRAINT " + name + pattern + " REQUIRE " + property + " IS UNIQUE"
				: "CREATE INDEX " + name + pattern + " ON (" + property + ")");
	}

	@Override
	public void dropIndex(String label, String field, boolean unique) {
		for (String prefix : unique ? new String[] {EmbeddedGraphDatabase.KEY_PREFIX, "unique_"} : new String[] {"index_"}) {
			schema("DROP " + (unique ? "CONSTRAINT " : "INDEX ") + CypherStatement.name(prefix + label + "_" + field) + " IF EXISTS");
		}
	}

	/** after the current transaction commits, when there is one: its writes hold locks that the schema change needs */
	private void schema(String statement) {
		if (transaction != null && TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					database.schema(statement);
				}
			});
		} else {
			database.schema(statement);
		}
	}

	private <T> T run(Function<Transaction, T> work) {
		if (transaction != null) {
			return work.apply(transaction);
		}
		try (Transaction tx = database.begin()) {
			T result = work.apply(tx);
			tx.commit();
			return result;
		}
	}

	/** the rows of the statement; the vertices of a plain statement load their edges when first asked for them */
	private EmbeddedGraphResult result(Transaction tx, GraphStatement statement) {
		StringBuilder text = new StringBuilder();
		EmitterContext context = new EmitterContext();
		((Emitter) statement).emit(text, context);
		Reader reader = new Reader(statement instanceof CypherStatement && ((CypherStatement) statement).isCall() ? null : this);
		try (Result result = tx.execute(text.toString(), context.getParameters())) {
			List<Map<String, Object>> rows = new ArrayList<>();
			result.forEachRemaining(row -> {
				Map<String, Object> values = new HashMap<>();
				row.forEach((column, value) -> values.put(column, reader.value(value)));
				rows.add(values);
			});
			return new EmbeddedGraphResult(result.columns(), rows);
		}
	}

	/** reads nodes as vertices and relationships as edges joined to their two vertices, once each */
	private static class Reader {

		private final Map<Long, GraphVertex> vertices = new HashMap<>();
		private final Map<Long, GraphEdge> edges = new HashMap<>();
		private final EmbeddedGraph graph;

		Reader(EmbeddedGraph graph) {
			this.graph = graph;
		}

		Object value(Object value) {
			if (value instanceof Node) {
				Node node = (Node) value;
				GraphVertex vertex = vertices.get(node.getId());
				if (vertex == null) {
					List<String> labels = StreamSupport.stream(node.getLabels().spliterator(), false)
							.map(Label::name).collect(Collectors.toList());
					vertex = new GraphVertex(node.getId(), labels, properties(node));
					vertices.put(node.getId(), vertex);
					if (graph != null) {
						vertex.loader = () -> graph.run(tx -> {
							tx.getNodeById(node.getId()).getRelationships().forEach(this::value);
							return null;
						});
					}
				}
				return vertex;
			} else if (value instanceof Relationship) {
				Relationship relationship = (Relationship) value;
				GraphEdge edge = edges.get(relationship.getId());
				if (edge == null) {
					GraphVertex start = (GraphVertex) value(relationship.getStartNode());
					GraphVertex end = (GraphVertex) value(relationship.getEndNode());
					edge = new GraphEdge(relationship.getId(), relationship.getType().name(), start, end);
					edge.properties.putAll(properties(relationship));
					edges.put(relationship.getId(), edge);
					start.edges.add(edge);
					if (end != start) {
						end.edges.add(edge);
					}
				}
				return edge;
			} else if (value instanceof Collection) {
				return ((Collection<?>) value).stream().map(this::value).collect(Collectors.toList());
			}
			return list(value);
		}
	}

	/** an array as a list; byte arrays and other values as they are */
	private static Object list(Object value) {
		if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return value;
	}

	private static Map<String, Object> properties(Entity entity) {
		Map<String, Object> properties = new HashMap<>();
		entity.getAllProperties().forEach((key, value) -> properties.put(key, list(value)));
		return properties;
	}

	/**
	 * The node of a vertex reference: the stored one that it names, or for a new vertex, a node written with its
	 * properties and its edges to other vertices. The root is merged on the key field of its labels.
	 */
	private Node node(Transaction tx, VertexRef ref, Map<VertexRef, Node> nodes, boolean root) {
		Node node = nodes.get(ref);
		if (node != null) {
			return node;
		}
		GraphVertexRef vertex = (GraphVertexRef) ref;
		if (vertex.getId() != null) {
			node = tx.getNodeById(vertex.getId());
		} else if (!(vertex instanceof GraphVertex)) {
			node = find(tx, vertex.getLabels().get(0), vertex.properties);
		} else {
			String keyField = root ? database.getKeyField(new HashSet<>(vertex.getLabels())) : null;
			Object key = keyField == null ? null : vertex.properties.get(keyField);
			if (key != null) {
				node = vertex.getLabels().stream().filter(label -> keyField.equals(database.getKeyFields().get(label)))
						.map(label -> tx.findNode(Label.label(label), keyField, key)).filter(found -> found != null)
						.findFirst().orElse(null);
			}
			if (node == null) {
				node = tx.createNode();
			}
			for (String label : vertex.getLabels()) {
				node.addLabel(Label.label(label));
			}
			setProperties(node, vertex.properties);
			nodes.put(ref, node);
			for (GraphEdge edge : ((GraphVertex) vertex).edges) {
				relationship(tx, edge, nodes);
			}
			return node;
		}
		nodes.put(ref, node);
		return node;
	}

	private Relationship relationship(Transaction tx, GraphEdge edge, Map<VertexRef, Node> nodes) {
		Node start = node(tx, edge.getStart(), nodes, false);
		Node end = node(tx, edge.getEnd(), nodes, false);
		Relationship relationship = start.createRelationshipTo(end, RelationshipType.withName(edge.getType()));
		setProperties(relationship, edge.properties);
		return relationship;
	}

	private static Node find(Transaction tx, String label, Map<String, Object> properties) {
		try (var found = tx.findNodes(Label.label(label), new HashMap<>(properties))) {
			if (!found.hasNext()) {
				throw new PersistenceException("No stored vertex " + label + properties);
			}
			return found.next();
		}
	}

	private static void setProperties(Entity entity, Map<String, Object> properties) {
		properties.forEach((key, value) -> {
			if (value == null) {
				entity.removeProperty(key);
			} else if (value instanceof Collection) {
				Collection<?> values = (Collection<?>) value;
				Class<?> type = values.isEmpty() ? String.class : values.iterator().next().getClass();
				entity.setProperty(key, values.toArray((Object[]) Array.newInstance(type, values.size())));
			} else {
				entity.setProperty(key, value);
			}
		});
	}
}
