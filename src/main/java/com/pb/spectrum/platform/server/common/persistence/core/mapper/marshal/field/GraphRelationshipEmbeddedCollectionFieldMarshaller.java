/*
 * Stores a collection field of embedded entities as edges from the owner vertex, one edge per
 * element. Each edge is labelled with the column name and points in the field's direction. marshal
 * turns each element into a vertex through the type marshaller and records the element's position
 * in the "$index" edge property. unmarshal follows the same edges back and rebuilds each element
 * through the type marshaller. Elements go into an ArrayList ordered by "$index" when the field's
 * type is named "listType", or into a HashSet otherwise. Both methods cast the element to Vertex.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

class GraphRelationshipEmbeddedCollectionFieldMarshaller
        implements FieldMarshaller {

    private RelationshipField relationshipField;
    private TypeMarshaller typeMarshaller;
    /**
     * Fixed at construction from the field's type name; it picks the collection built in
     * unmarshal.
     */
    private boolean isList;

    GraphRelationshipEmbeddedCollectionFieldMarshaller(RelationshipField relationshipField, TypeMarshaller typeMarshaller) {
        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.isList = "listType".equals(relationshipField.getPersistentType().getName());
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        String columnName = relationshipField.getColumnName();
        if (entity == null) {
            return;
        }
        // A null collection adds no edges.
        Object value = relationshipField.get(entity);
        if (value == null) {
            return;
        }
        // The field value must be a Collection. Its iteration order assigns indexes 0, 1, 2, …
        Collection embeddedValues = (Collection) value;
        int i = 0;
        for (Object embeddedValue : embeddedValues) {
            // The type marshaller's result is cast to Vertex, so it must produce a vertex for each
            // element.
            VertexRef embeddedVertex = (Vertex) typeMarshaller.marshal(embeddedValue, graph, objectVertexMap);
            Vertex vertex = (Vertex) element;
            Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
            Edge edge = vertex.addEdge(columnName, direction, embeddedVertex);
            // The edge keeps the element position so lists can be restored in order
            edge.setProperty("$index", i++);
        }
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        // The guard is on the entity, not on the element.
        if (entity == null) {
            return;
        }
        String columnName = relationshipField.getColumnName();
        Vertex vertex = (Vertex) element;
        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
        Collection<Edge> edges = vertex.getEdges(columnName, direction);
        Collection<Object> unmarshalledValues;
        if (isList) {
            // The slot count equals the edge count, so every "$index" must lie in 0..size-1. Edges
            // with indexes 2, 0, 1 fill slots 2, 0 and 1, giving the original order whatever order
            // getEdges returns.
            Object[] values = new Object[edges.size()];
            for (Edge edge: edges) {
                // The embedded vertex is the far end of the edge: its end when outgoing, its start
                // when incoming.
                VertexRef embeddedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();
                Object unmarshalledValue = typeMarshaller.unmarshal(embeddedVertex, vertexObjectMap, graph);
                Number index = (Number) edge.getProperty("$index");
                values[index.intValue()] = unmarshalledValue;
            }
            unmarshalledValues = new ArrayList<>();
            Collections.addAll(unmarshalledValues , values);
        }
        else {
            // A set keeps no order and collapses elements that are equal to each other.
            unmarshalledValues = new HashSet<>();
            for (Edge edge: edges) {
                VertexRef embeddedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();
                Object unmarshalledValue = typeMarshaller.unmarshal(embeddedVertex, vertexObjectMap, graph);
                unmarshalledValues.add(unmarshalledValue);
            }
        }
        // The field is always replaced with a new collection, which is empty when no edges are
        // found.
        relationshipField.set(entity, unmarshalledValues);
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }
}
