/*
 * Stores a single embedded related entity as one edge from the owner vertex to that entity's
 * vertex. The edge is labelled with the column name and points in the field's direction. marshal
 * builds the target vertex through the type marshaller. unmarshal takes the first matching edge
 * and rebuilds the entity from the vertex at its far end. It sets the field to null when no edge
 * exists. Both methods cast the element to Vertex.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphRelationshipEmbeddedFieldMarshaller implements FieldMarshaller {

  private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipEmbeddedFieldMarshaller.class);

  private RelationshipField relationshipField;
  private TypeMarshaller typeMarshaller;

  GraphRelationshipEmbeddedFieldMarshaller(RelationshipField relationshipField, TypeMarshaller typeMarshaller) {
    this.relationshipField = relationshipField;
    this.typeMarshaller = typeMarshaller;
  }

  @Override
  public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
    if (entity == null) {
      return;
    }
    Object relatedEntity = relationshipField.get(entity);
    // A null related entity adds no edge, so unmarshal later reads the field back as null.
    if (relatedEntity == null) {
      logger.debug("Null value found for related entity");
      return;
    }
    VertexRef embeddedVertex = (Vertex) typeMarshaller.marshal(relatedEntity, graph, objectVertexMap);
    Vertex vertex = (Vertex) element;
    Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
    // No "$index" is written because at most one edge is read back.
    vertex.addEdge(relationshipField.getColumnName(), direction, embeddedVertex);
  }

  @Override
  public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (entity == null) {
      return;
    }
    Vertex vertex = (Vertex) element;
    Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
    Iterator<Edge> iterEdges = vertex.getEdges(relationshipField.getColumnName(), direction).iterator();
    // With no matching edge the field is cleared rather than left at its prior value.
    if (!iterEdges.hasNext()) {
      relationshipField.set(entity, null);
      return;
    }
    // If several edges match, only the first one returned by getEdges is used.
    Edge embeddedEdge = iterEdges.next();
    // The far end is the edge's end when outgoing and its start when incoming.
    VertexRef embeddedVertex = (direction == Direction.OUTGOING) ? embeddedEdge.getEnd() : embeddedEdge.getStart();
    Object unmarshalledValue = typeMarshaller.unmarshal(embeddedVertex, vertexObjectMap, graph);
    relationshipField.set(entity, unmarshalledValue);
  }

  @Override
  public String getFieldName() {
    return relationshipField.getFieldName();
  }
}
