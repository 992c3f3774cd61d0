/*
 * Builds an edge of a given type between two vertex references, with properties.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

public interface EdgeFactory {

	Edge edge(String type, VertexRef from, VertexRef to, Property... properties);
}
