package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;

public interface GraphProvider {

	/** the graph of the current transaction, or else one that commits each statement */
	Graph getGraph();

	GraphStatementBuilder getGraphStatementBuilder();
}
