/*
 * Value object describing one schema edge: its type, alias, direction, target vertex and embedded
 * flag, with no setters. The constructor is package-private, so edges are made within the package,
 * as SchemaVertexImpl.addEdge does, passing the same embedded flag to the edge and its new target
 * vertex.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.api.persistence.SchemaEdge;
import com.pb.spectrum.api.persistence.SchemaVertex;
import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.Objects;

/**
 * An implementation of <code>SchemaEdge</code>.
 */
public class SchemaEdgeImpl implements SchemaEdge {

  private String type;

  private String alias;

  private Direction direction;

  private SchemaVertex vertex;

  private boolean embedded;

  SchemaEdgeImpl(String type, String alias, Direction direction, SchemaVertex vertex, boolean embedded) {
    this.type = type;
    this.alias = alias;
    this.direction = direction;
    this.vertex = vertex;
    this.embedded = embedded;
  }

  public String getType() {
    return type;
  }

  public String getAlias() {
    return alias;
  }

  public Direction getDirection() {
    return direction;
  }

  public SchemaVertex getVertex() {
    return vertex;
  }

  public boolean isEmbedded() {
    return embedded;
  }

  /**
   * Equality also compares the target vertex, which recurses into that vertex's edges, so the cost
   * grows with the size of the subtree below the edge.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SchemaEdgeImpl that = (SchemaEdgeImpl) o;
    return embedded == that.embedded &&
            Objects.equals(type, that.type) &&
            Objects.equals(alias, that.alias) &&
            direction == that.direction &&
            Objects.equals(vertex, that.vertex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, alias, direction, vertex, embedded);
  }

  @Override
  public String toString() {
    return "SchemaEdge{" +
        "type='" + type + '\'' +
        ", direction=" + direction +
        ", vertex=" + vertex +
        ", embedded=" + embedded +
        '}';
  }
}
