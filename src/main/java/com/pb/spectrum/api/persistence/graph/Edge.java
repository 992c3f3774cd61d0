package com.pb.spectrum.api.persistence.graph;

/**
 * A directed edge between two vertices.
 */
public interface Edge extends Element {

	VertexRef getStart();

	VertexRef getEnd();
}
