/*
 * Makes new labelled vertices and references to stored vertices.
 */
package com.pb.spectrum.api.persistence.graph;

public interface VertexFactory {

	Vertex vertex(String... labels);

	VertexRef ref(long id, String keyField, Object keyValue, String label);

	VertexRef ref(String label);
}
