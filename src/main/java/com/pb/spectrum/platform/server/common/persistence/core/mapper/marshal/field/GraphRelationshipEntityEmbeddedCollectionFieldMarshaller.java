/*
 * Maps a collection of relationship entities onto edges of the owner vertex. These are objects
 * carrying their own fields plus a start node and an end node. marshal turns each relationship's
 * end node into a vertex with the type marshaller and adds an edge labelled with the column name,
 * storing the position in "$index". The per-field marshallers then write the relationship's own
 * fields onto that edge. unmarshal reverses this per edge: it creates a relationship object, fills
 * its fields from the edge and sets the start node to the owning entity. The end node becomes the
 * entity rebuilt from the far vertex. Results are gathered into an index-ordered list or into a
 * set. Reflection failures are rethrown as PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphRelationshipEntityEmbeddedCollectionFieldMarshaller
        implements FieldMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipEntityEmbeddedCollectionFieldMarshaller.class);

    private RelationshipField relationshipField;
    private RelationshipEntityPersistentType relationshipEntityPersistentType;
    private TypeMarshaller<Object, Vertex> typeMarshaller;
    /**
     * Marshallers for the relationship object's own fields. They read and write the edge, not a
     * vertex.
     */
    private List<FieldMarshaller> fieldMarshallers = new ArrayList<>();
    private boolean isList;

    /**
     * Reflective handles taken from the relationship type. FieldUtils reads and writes them with
     * forced access, so private fields work.
     */
    private Field endNodeField;
    private Field startNodeField;

    GraphRelationshipEntityEmbeddedCollectionFieldMarshaller(RelationshipField relationshipField,
                                                             TypeMarshaller<Object, Vertex> typeMarshaller,
                                                             List<FieldMarshaller> fieldMarshallers) {
        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.fieldMarshallers = fieldMarshallers;
        // Chosen once from the field's type name: a list restores "$index" order, and any other
        // type becomes a HashSet.
        this.isList = "listType".equals(relationshipField.getPersistentType().getName());

        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) relationshipField.getPersistentType();
        PersistentType relatedPersistentType = collectionPersistentType.getValueType();
        // A value type that is not a relationship entity fails here at construction rather than on
        // the first marshal.
        if (!(relatedPersistentType instanceof RelationshipEntityPersistentType)) {
            throw new PersistenceException("Invalid persistent type for relationship entity: "
                + relatedPersistentType);
        }

        this.relationshipEntityPersistentType = (RelationshipEntityPersistentType) relatedPersistentType;
        this.startNodeField = relationshipEntityPersistentType.getStartNodeField();
        this.endNodeField = relationshipEntityPersistentType.getEndNodeField();
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        if (entity == null) {
            return;
        }
        try {
            // A null collection adds no edges and is only logged at debug level.
            Object relationshipValue = relationshipField.get(entity);
            if (relationshipValue == null) {
                logger.debug("Null value found for related entity");
                return;
            }

            Collection relationshipEntities = (Collection) relationshipValue;
            int i = 0;
            for (Object relationshipEntity : relationshipEntities) {
                // Only the end node is read and turned into a vertex. The start node's value is
                // not stored, and unmarshal sets it back to the owning entity.
                Vertex embeddedVertex = typeMarshaller.marshal(FieldUtils.readField(endNodeField, relationshipEntity, true), graph, objectVertexMap);
                Vertex vertex = (Vertex) element;
                Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
                Edge edge = vertex.addEdge(relationshipField.getColumnName(), direction, embeddedVertex);
                // Iteration order of the collection gives indexes 0, 1, 2, …, which unmarshal uses
                // to restore list order.
                edge.setProperty("$index", i++);

                // The field marshallers run after the edge exists, because they write their
                // properties onto it.
                for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                    fieldMarshaller.marshal(relationshipEntity, edge, objectVertexMap, graph);
                }
            }
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (entity == null) {
            return;
        }
        try {
            String columnName = relationshipField.getColumnName();
            Vertex vertex = (Vertex) element;
            Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
            Collection<Edge> edges = vertex.getEdges(columnName, direction);
            Collection<Object> unmarshalledValues;
            if (isList) {
                // One slot per edge, so each "$index" must lie in 0..size-1. Three edges indexed
                // 1, 2, 0 fill their own slots, and the list comes back in the original order.
                Object[] values = new Object[edges.size()];
                for (Edge edge : edges) {
                    VertexRef relatedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();
                    // A new instance per edge; the relationship class needs an accessible
                    // no-argument constructor.
                    Object relationship = relationshipEntityPersistentType.getType().newInstance();
                    for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                        fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
                    }
                    // The far vertex is cast to Vertex before being rebuilt into the related
                    // entity.
                    Object relatedEntity = typeMarshaller.unmarshal((Vertex) relatedVertex, vertexObjectMap, graph);
                    // The start node is always the owning entity, whichever direction the field
                    // has.
                    FieldUtils.writeField(startNodeField, relationship, entity, true);
                    FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);
                    Number index = (Number) edge.getProperty("$index");
                    values[index.intValue()] = relationship;
                }

                unmarshalledValues = new ArrayList<>();
                Collections.addAll(unmarshalledValues, values);
            } else {
                // Without "listType" the set keeps no order and merges relationship objects that
                // are equal to each other.
                unmarshalledValues = new HashSet<>();
                for (Edge edge : edges) {
                    VertexRef relatedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();
                    Object relationship = relationshipEntityPersistentType.getType().newInstance();
                    for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                        fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
                    }
                    Object relatedEntity = typeMarshaller.unmarshal((Vertex) relatedVertex, vertexObjectMap, graph);
                    FieldUtils.writeField(startNodeField, relationship, entity, true);
                    FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);
                    unmarshalledValues.add(relationship);
                }
            }
            // The field is always replaced, and gets an empty collection when no edges match.
            relationshipField.set(entity, unmarshalledValues);
        } catch (InstantiationException e) {
            throw new PersistenceException(e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }
}
