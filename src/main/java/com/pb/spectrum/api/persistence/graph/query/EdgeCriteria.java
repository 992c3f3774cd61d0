/*
 * Represents one edge step of a match pattern, built as a back-linked chain. Each edge keeps the
 * vertex it leaves, and vertex() creates the next vertex pointing back at this edge. Walking
 * getFrom and getEdge from the last vertex therefore leads back to the first.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.Arrays;
import java.util.List;

/**
 * An edge of a match pattern, from the vertex before it.
 */
public class EdgeCriteria extends Criteria {

	private final VertexCriteria from;
	private final Direction direction;
	private final List<String> types;

	EdgeCriteria(VertexCriteria from, Direction direction, String alias, String... types) {
		super(alias);
		this.from = from;
		this.direction = direction;
		// Arrays.asList gives a fixed-size view of the varargs array, so add and remove on
		// getTypes throw.
		this.types = Arrays.asList(types);
	}

	/**
	 * The new vertex keeps this edge as its getEdge, which extends the chain by one step.
	 */
	public VertexCriteria vertex(String alias, String... labels) {
		return new VertexCriteria(this, alias, labels);
	}

	public VertexCriteria getFrom() {
		return from;
	}

	public Direction getDirection() {
		return direction;
	}

	public List<String> getTypes() {
		return types;
	}
}
