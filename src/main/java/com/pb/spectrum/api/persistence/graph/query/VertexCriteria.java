package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertex of a match pattern, reached over the edge before it, if any.
 */
public class VertexCriteria extends Criteria {

	private final EdgeCriteria edge;
	private final List<String> labels;
	private final List<Property> properties = new ArrayList<>();

	VertexCriteria(EdgeCriteria edge, String alias, String... labels) {
		super(alias);
		this.edge = edge;
		this.labels = Arrays.asList(labels);
	}

	public VertexCriteria vertexProperties(Property... properties) {
		this.properties.addAll(Arrays.asList(properties));
		return this;
	}

	public EdgeCriteria relatesTo(Direction direction, String alias, String... types) {
		return new EdgeCriteria(this, direction, alias, types);
	}

	/** the edge that leads to this vertex, or null */
	public EdgeCriteria getEdge() {
		return edge;
	}

	public List<String> getLabels() {
		return labels;
	}

	public List<Property> getProperties() {
		return properties;
	}
}
