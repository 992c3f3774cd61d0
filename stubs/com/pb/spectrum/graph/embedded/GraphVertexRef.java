/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * A reference to a stored vertex: by its id, or by its labels and key properties.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.List;
import java.util.Map;

public class GraphVertexRef implements VertexRef {

	private final Long id;
	private final List<String> labels;
	final Map<String, Object> properties;

	GraphVertexRef(Long id, List<String> labels, Map<String, Object> properties) {
		this.id = id;
		this.labels = labels;
		this.properties = properties;
	}

	/** the id of the stored vertex, or null */
	public Long getId() {
		return id;
	}

	@Override
	public List<String> getLabels() {
		return labels;
	}

	@Override
	public VertexRef properties(Property... properties) {
		for (Property property : properties) {
			this.properties.put(property.getName(), property.getValue());
		}
		return this;
	}

	@Override
	public String toString() {
		return "Vertex[" + id + labels + properties + "]";
	}
}
