package com.pb.spectrum.api.persistence.graph.query;

/**
 * A value in a graph statement.
 */
public interface Operand {
}
