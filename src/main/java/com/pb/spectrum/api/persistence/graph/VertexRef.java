package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.List;

/**
 * Names a stored vertex: by its id, or by its labels and key properties.
 */
public interface VertexRef {

	List<String> getLabels();

	VertexRef properties(Property... properties);
}
