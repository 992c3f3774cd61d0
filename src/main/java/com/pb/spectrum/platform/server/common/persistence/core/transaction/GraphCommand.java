/*
 * Needs no persister: executing it hands a prebuilt graph statement straight to the graph.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphCommand implements Command {

    private static final Logger logger = LoggerFactory.getLogger(GraphCommand.class);

    private GraphStatement graphStatement;

    public GraphCommand(GraphStatement graphStatement) {
        this.graphStatement = graphStatement;
    }

    public void execute(Graph graph) {
        // The placeholder defers rendering the statement until debug logging is actually enabled.
        logger.debug("Executing graph statement command: {}", graphStatement);
        graph.execute(graphStatement);
    }

}
