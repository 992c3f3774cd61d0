/*
 * Adapts an iterator of name-to-value rows into AggregateResult objects, creating one per row on
 * each next call. remove is not overridden, so Iterator's default throws
 * UnsupportedOperationException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.AggregateResult;

import java.util.Iterator;
import java.util.Map;

class GraphAggregateResultSetIterator implements Iterator<AggregateResult> {

    private Iterator<Map<String, Object>> iterator;

    GraphAggregateResultSetIterator(Iterator<Map<String, Object>> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public AggregateResult next() {
        return new AggregateResult(iterator.next());
    }
}
