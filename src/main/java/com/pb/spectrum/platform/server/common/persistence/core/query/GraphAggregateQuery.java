/*
 * Runs an aggregate graph statement. execute gets the Graph from the provider, passes the
 * statement to aggregateQuery, logs the result and wraps it in a GraphAggregateResultSet. close
 * does nothing.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.GraphAggregateResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class GraphAggregateQuery<T> implements Query<AggregateResult> {

    private static final Logger logger = LoggerFactory.getLogger(GraphAggregateQuery.class);

    private GraphStatement graphStatement;
    private GraphProvider graphProvider;

    public <T> GraphAggregateQuery(GraphStatement graphStatement, GraphProvider graphProvider) {
        this.graphStatement = graphStatement;
        this.graphProvider = graphProvider;
    }

    @Transactional
    public ResultSet<AggregateResult> execute() throws PersistenceException {
        // The graph is fetched on every execute rather than once at construction.
        Graph graph = graphProvider.getGraph();
        GraphAggregateResult results = graph.aggregateQuery(graphStatement);

        logger.debug("Aggregate Results: {}", results);

        return new GraphAggregateResultSet(results);
    }

    public void close() {
    }
}
