/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * Hands out the graph of the current transaction, runs commands, builds Cypher statements, vertices and edges.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Parameter;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.neo4j.graphdb.Transaction;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EmbeddedGraphProvider implements GraphProvider, GraphExecutor, GraphStatementBuilder, VertexFactory, EdgeFactory {

	private final EmbeddedGraphDatabase database;

	public EmbeddedGraphProvider(EmbeddedGraphDatabase database) {
		this.database = database;
	}

	@Override
	public Graph getGraph() {
		Graph graph = (Graph) TransactionSynchronizationManager.getResource(database);
		return graph != null ? graph : new EmbeddedGraph(database, null);
	}

	@Override
	public GraphStatementBuilder getGraphStatementBuilder() {
		return this;
	}

	/** runs the command on the graph of the current transaction, or else in a transaction of its own */
	@Override
	public void execute(Command command) {
		Graph graph = (Graph) TransactionSynchronizationManager.getResource(database);
		if (graph != null) {
			command.execute(graph);
			return;
		}
		try (Transaction tx = database.begin()) {
			command.execute(new EmbeddedGraph(database, tx));
			tx.commit();
		}
	}

	@Override
	public Match match(VertexCriteria... criteria) {
		return CypherStatement.match(criteria);
	}

	@Override
	public GraphStatement call(String procedure, Parameter... parameters) {
		return CypherStatement.call(procedure, parameters);
	}

	@Override
	public Vertex vertex(String... labels) {
		return new GraphVertex(null, Arrays.asList(labels), new HashMap<>());
	}

	@Override
	public VertexRef ref(long id, String keyField, Object keyValue, String label) {
		return new GraphVertexRef(id, List.of(label), new HashMap<>()).properties(Property.eq(keyField, keyValue));
	}

	@Override
	public VertexRef ref(String label) {
		return new GraphVertexRef(null, new ArrayList<>(List.of(label)), new HashMap<>());
	}

	@Override
	public Edge edge(String type, VertexRef from, VertexRef to, Property... properties) {
		GraphEdge edge = new GraphEdge(null, type, from, to);
		for (Property property : properties) {
			edge.setProperty(property.getName(), property.getValue());
		}
		return edge;
	}
}
