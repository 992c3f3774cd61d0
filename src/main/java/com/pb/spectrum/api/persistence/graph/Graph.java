package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphAggregateResult;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

/**
 * The graph as a transaction sees it.
 */
public interface Graph {

	GraphResult query(GraphStatement statement);

	GraphResult execute(GraphStatement statement);

	GraphAggregateResult aggregateQuery(GraphStatement statement);

	/** writes the vertex with its properties and its tree of edges and new vertices */
	void save(Vertex vertex);

	/** relates the two stored vertices of the edge */
	void save(Edge edge);

	void remove(Edge edge);

	void createIndex(String label, String field, boolean unique, boolean primaryKey);

	void dropIndex(String label, String field, boolean unique);
}
