package com.pb.spectrum.api.persistence.graph.query;

/**
 * A condition in a graph statement.
 */
public interface Operator {
}
