/*
 * Mutable schema vertex holding a label, an alias, an embedded flag and an ordered list of
 * outgoing edges. addEdge grows the structure by creating a fresh child vertex for each edge, so a
 * structure built only through addEdge is a tree with no shared vertices or cycles.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.api.persistence.SchemaEdge;
import com.pb.spectrum.api.persistence.SchemaVertex;
import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An implementation of <code>SchemaVertex</code>.
 */
public class SchemaVertexImpl implements SchemaVertex {

  private String label;

  private String alias;

  private boolean embedded;

  private List<SchemaEdge> edges = new ArrayList<SchemaEdge>();

  SchemaVertexImpl(String label, String alias, boolean embedded) {
    this.label = label;
    this.alias = alias;
    this.embedded = embedded;
  }

  /**
   * The child takes the edge's embedded flag and is returned, so callers can chain deeper edges,
   * as in root.addEdge(...).addEdge(...).
   */
  public SchemaVertex addEdge(String type, String edgeAlias, Direction direction, String label, String vertexAlias, boolean embedded) {
    SchemaVertexImpl vertex = new SchemaVertexImpl(label, vertexAlias, embedded);

    edges.add(new SchemaEdgeImpl(type, edgeAlias, direction, vertex, embedded));

    return vertex;
  }

  public String getLabel() {
    return label;
  }

  public String getAlias() {
    return alias;
  }

  public boolean isEmbedded() {
    return embedded;
  }

  public boolean isLeaf() {
    return edges == null || edges.size() == 0;
  }

  /**
   * Returns the internal list itself, so changes made through it alter this vertex, including its
   * equality and hash.
   */
  public List<SchemaEdge> getEdges() {
    return edges;
  }

  /**
   * Comparison recurses through the edges and their target vertices, so two vertices are equal
   * only when their whole subtrees match in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SchemaVertexImpl that = (SchemaVertexImpl) o;
    return embedded == that.embedded &&
            Objects.equals(label, that.label) &&
            Objects.equals(alias, that.alias) &&
            Objects.equals(edges, that.edges);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, alias, embedded, edges);
  }

  @Override
  public String toString() {
    return "SchemaVertex{" +
        "label='" + label + '\'' +
        "embedded='" + embedded + '\'' +
        ", edges=" + edges +
        '}';
  }
}
