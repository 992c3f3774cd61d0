package com.pb.spectrum.api.persistence.graph.spi;

import com.pb.spectrum.api.persistence.graph.Graph;

/**
 * Work that runs on the graph of one transaction.
 */
public interface Command {

	void execute(Graph graph);
}
