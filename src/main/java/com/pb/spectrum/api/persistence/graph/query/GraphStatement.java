package com.pb.spectrum.api.persistence.graph.query;

/**
 * A statement that a graph runs.
 */
public interface GraphStatement {
}
