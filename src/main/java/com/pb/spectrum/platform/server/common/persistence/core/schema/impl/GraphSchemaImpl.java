/*
 * Models a graph schema as a tree rooted at one embedded vertex and derives two views from it by
 * recursive walks over the vertex edges. getRelationshipNames maps each edge type reached through
 * embedded vertices to its direction name. getTransitions flattens the edges into GraphTransition
 * records and adds the reverse of each one-way embedded edge. Equality and hashing delegate to the
 * root vertex, so they reflect the whole tree beneath it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.GraphTransition;
import com.pb.spectrum.api.persistence.SchemaVertex;
import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

/**
 * An implementation of <code>GraphSchema</code>
 */
public class GraphSchemaImpl implements GraphSchema {

  private SchemaVertex vertex;

  /**
   * The root is always marked embedded, so the embedded-only walk in getRelationshipNames starts
   * from it rather than filtering it out.
   */
  public GraphSchemaImpl(String label, String alias) {
    this.vertex = new SchemaVertexImpl(label, alias, true);
  }

  public SchemaVertex getVertex() {
    return vertex;
  }

  /**
   * Always walks with embeddedOnly set, so only edges leading to embedded vertices add entries.
   * When two edges share a type, the one visited last decides the stored direction.
   */
  public Map<String, String> getRelationshipNames() {
    Map<String, String> relationshipNames = new HashMap<String, String>();
    Stack<String> nodeNames = new Stack<String>();

    getRelationshipNames(vertex, relationshipNames, nodeNames, true);

    return relationshipNames;
  }

  public List<GraphTransition> getTransitions(boolean includeReferences) {
    List<GraphTransition> transitions = new ArrayList<GraphTransition>();

    buildTransition(vertex, transitions, includeReferences);

    return transitions;
  }

  /**
   * nodeNames holds the labels of the vertices on the current path. A label is pushed on entry and
   * popped on exit, so it is blocked only among its own ancestors, not in sibling branches.
   */
  private void getRelationshipNames(SchemaVertex vertex, Map<String, String> relationshipNames, Stack<String> nodeNames, final boolean embeddedOnly) {
    // Skip vertices already on the current path so cycles do not recurse forever
    if (nodeNames.contains(vertex.getLabel())) {
      return;
    }

    nodeNames.push(vertex.getLabel());

    vertex.getEdges().forEach ( edge -> {
      if (!embeddedOnly || edge.getVertex().isEmbedded()) {
        relationshipNames.put(edge.getType(), edge.getDirection().name());

        getRelationshipNames(edge.getVertex(), relationshipNames, nodeNames, embeddedOnly);
      }
    });

    nodeNames.pop();
  }

  private void buildTransition(SchemaVertex schemaVertex, List<GraphTransition> transitions, boolean includeRelatedEntities) {
    schemaVertex.getEdges().forEach( edge -> {
      // Returning here skips both the transition and the whole subtree behind a non-embedded edge.
      if (!includeRelatedEntities && !edge.isEmbedded()) { return; }

      GraphTransition transition = new GraphTransition(schemaVertex.getLabel(), edge.getType(), edge.getVertex().getLabel(), edge.getDirection());

      transitions.add(transition);

      // Embedded one-way edges are also added in the reverse direction
      if (edge.isEmbedded() && edge.getDirection() != Direction.BOTH) {
        // Example: an embedded OUTGOING edge of type T from A to B yields (A, T, B, OUTGOING) and
        // then (B, T, A, INCOMING).
        Direction oppositeDirection = edge.getDirection() == Direction.INCOMING ? Direction.OUTGOING : Direction.INCOMING;

        transition = new GraphTransition(edge.getVertex().getLabel(), edge.getType(), schemaVertex.getLabel(), oppositeDirection);

        transitions.add(transition);
      }

      // Recursion keeps no visited set; it relies on the edges forming a tree, as
      // SchemaVertexImpl.addEdge builds them.
      buildTransition(edge.getVertex(), transitions, includeRelatedEntities);
    });
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GraphSchemaImpl that = (GraphSchemaImpl) o;
    return Objects.equals(vertex, that.vertex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(vertex);
  }

  @Override
  public String toString() {
    return "GraphSchema{vertex=" + vertex + '}';
  }
}
