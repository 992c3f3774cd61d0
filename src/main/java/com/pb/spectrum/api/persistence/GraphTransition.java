package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

/**
 * A step from a vertex label over an edge type to another vertex label. Its text form,
 * <code>(from)-[type]-&gt;(to)</code>, <code>(from)&lt;-[type]-(to)</code> or <code>(from)-[type]-(to)</code>,
 * is what the graph procedures read.
 */
public class GraphTransition {

	private final String fromLabel;
	private final String edgeType;
	private final String toLabel;
	private final Direction direction;

	public GraphTransition(String fromLabel, String edgeType, String toLabel, Direction direction) {
		this.fromLabel = fromLabel;
		this.edgeType = edgeType;
		this.toLabel = toLabel;
		this.direction = direction;
	}

	@Override
	public String toString() {
		return "(" + fromLabel + ")" + (direction == Direction.INCOMING ? "<-" : "-") + "[" + edgeType + "]"
				+ (direction == Direction.OUTGOING ? "->" : "-") + "(" + toLabel + ")";
	}
}
