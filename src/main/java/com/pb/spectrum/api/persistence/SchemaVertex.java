/*
 * Describes a vertex of an entity's schema tree. addEdge attaches an edge to a labeled vertex and
 * returns a SchemaVertex.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.List;

public interface SchemaVertex {

	SchemaVertex addEdge(String type, String edgeAlias, Direction direction, String label, String vertexAlias, boolean embedded);

	String getLabel();

	String getAlias();

	boolean isEmbedded();

	boolean isLeaf();

	List<SchemaEdge> getEdges();
}
