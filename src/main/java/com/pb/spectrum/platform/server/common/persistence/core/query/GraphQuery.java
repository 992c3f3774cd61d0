/*
 * Runs a graph query statement. execute gets the Graph from the provider, runs the statement and
 * logs the raw result. It then builds a GraphResultSet from the vertices bound to alias n0, the
 * EntityPersister and the same graph. close does nothing.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class GraphQuery<T> implements Query<T> {

    private static final Logger logger = LoggerFactory.getLogger(GraphQuery.class);

    private GraphStatement graphStatement;
    private EntityPersister entityPersister;
    private GraphProvider graphProvider;

    public GraphQuery(GraphStatement graphStatement, EntityPersister entityPersister, GraphProvider graphProvider) {
        this.graphStatement = graphStatement;
        this.entityPersister = entityPersister;
        this.graphProvider = graphProvider;
    }

    @Transactional
    public ResultSet<T> execute() throws PersistenceException {
        Graph graph = graphProvider.getGraph();
        GraphResult results = graph.query(graphStatement);

        logger.debug("Query Results: {}", results);

        // Only vertices bound to ALIAS0 ("n0") reach the result set; anything the statement
        // returns under other aliases is not passed on.
        return new GraphResultSet<T>(entityPersister, results.get(GraphConstants.ALIAS0, Vertex.class), graph);
    }

    public void close() {
    }
}
