package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

/**
 * The rows of an aggregate statement, each a map from result name to value.
 */
public interface GraphAggregateResult extends Iterable<Map<String, Object>> {
}
