/*
 * Describes one edge of an entity's schema tree and the schema vertex it leads to.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

public interface SchemaEdge {

	String getType();

	String getAlias();

	Direction getDirection();

	SchemaVertex getVertex();

	boolean isEmbedded();
}
