/*
 * Adapts a GraphAggregateResult to the ResultSet interface. Each call to iterator wraps a fresh
 * iterator of the underlying result in GraphAggregateResultSetIterator. asList and getOne are both
 * built on iterator.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.query.GraphAggregateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GraphAggregateResultSet implements ResultSet<AggregateResult> {

    private GraphAggregateResult results;

    GraphAggregateResultSet(GraphAggregateResult results) {
        this.results = results;
    }

    public Iterator<AggregateResult> iterator() {
        return new GraphAggregateResultSetIterator(results.iterator());
    }

    /**
     * Drains a new iterator into a new list; the local list shadows the results field of the same
     * name.
     */
    public List<AggregateResult> asList() throws PersistenceException {
        Iterator<AggregateResult> iter = iterator();
        List<AggregateResult> results = new ArrayList<AggregateResult>();
        while ( iter.hasNext() ) {
            results.add(iter.next());
        }
        return results;
    }

    /**
     * Gives the first element, or null when the result is empty, by starting a new iterator on
     * each call.
     */
    public AggregateResult getOne() throws PersistenceException {
        Iterator<AggregateResult> iter = iterator();
        return iter.hasNext() ? iter.next() : null;
    }
}
