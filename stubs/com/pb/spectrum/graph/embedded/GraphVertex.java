/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * A vertex: new, with the edges added to it, or loaded, with the edges loaded with it.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GraphVertex extends GraphVertexRef implements Vertex {

	final List<GraphEdge> edges = new ArrayList<>();
	/** loads the stored edges of a vertex that a plain statement returned, once */
	Runnable loader;

	GraphVertex(Long id, List<String> labels, Map<String, Object> properties) {
		super(id, labels, properties);
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public Edge addEdge(String type, Direction direction, VertexRef vertex) {
		GraphEdge edge = direction == Direction.INCOMING ? new GraphEdge(null, type, vertex, this)
				: new GraphEdge(null, type, this, vertex);
		edges.add(edge);
		return edge;
	}

	@Override
	public Collection<Edge> getEdges(String type, Direction direction) {
		if (loader != null) {
			Runnable load = loader;
			loader = null;
			load.run();
		}
		return edges.stream()
				.filter(edge -> edge.getType().equals(type))
				.filter(edge -> direction != Direction.OUTGOING || edge.getStart() == this)
				.filter(edge -> direction != Direction.INCOMING || edge.getEnd() == this)
				.collect(Collectors.toList());
	}

	@Override
	public Collection<VertexRef> getVertices(String type, Direction direction) {
		return getEdges(type, direction).stream()
				.map(edge -> edge.getStart() == this ? edge.getEnd() : edge.getStart())
				.collect(Collectors.toList());
	}
}
