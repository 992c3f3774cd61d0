package com.pb.spectrum.api.persistence.graph;

import java.util.Collection;

/**
 * A vertex with its properties and the edges that were loaded or added with it.
 */
public interface Vertex extends Element, VertexRef {

	/** the id of the stored vertex, or null when it was not stored yet */
	Long getId();

	Edge addEdge(String type, Direction direction, VertexRef vertex);

	Collection<Edge> getEdges(String type, Direction direction);

	Collection<VertexRef> getVertices(String type, Direction direction);
}
