/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * A directed edge with its properties.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.VertexRef;

import java.util.HashMap;
import java.util.Map;

public class GraphEdge implements Edge {

	private final Long id;
	private final String type;
	private final VertexRef start;
	private final VertexRef end;
	final Map<String, Object> properties = new HashMap<>();

	GraphEdge(Long id, String type, VertexRef start, VertexRef end) {
		this.id = id;
		this.type = type;
		this.start = start;
		this.end = end;
	}

	/** the id of the stored edge, or null */
	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	@Override
	public VertexRef getStart() {
		return start;
	}

	@Override
	public VertexRef getEnd() {
		return end;
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
