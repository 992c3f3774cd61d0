/*
 * Maps a single @Relationship field whose value is a relationship entity object onto one edge of
 * the owning vertex, and back. On marshal, the end node is looked up in the graph by its key
 * values and the old edges with the field's column name and direction are removed. A new edge to
 * the found vertex is then added, and each nested field marshaller writes the relationship
 * entity's own fields onto that edge. On unmarshal, the single matching edge is read back: the
 * nested marshallers fill a new relationship entity from the edge, and the type marshaller turns
 * the far vertex into the related entity. The start and end node fields are then set to the owner
 * and that entity.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphRelationshipEntityReferenceFieldMarshaller
        extends AbstractFieldMarshaller
        implements FieldMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipEntityReferenceFieldMarshaller.class);

    private RelationshipField relationshipField;
    /**
     * Type of the end node; marshal writes edges only when its name is "entityType".
     */
    private SchemaPersistentType relatedEntityPersistentType;
    private TypeMarshaller<Vertex, Object> typeMarshaller;
    private List<FieldMarshaller> fieldMarshallers;
    /**
     * Reflective handles to the relationship entity's end and start node fields, read and written
     * through FieldUtils with accessibility forced.
     */
    private Field endNodeField;
    private Field startNodeField;


    /**
     * Fails fast with PersistenceException unless the field's persistent type is a relationship
     * entity type, because the start and end node fields are taken from that type.
     */
    GraphRelationshipEntityReferenceFieldMarshaller(
            RelationshipField relationshipField,
            SchemaPersistentType relatedEntityPersistentType,
            TypeMarshaller<Vertex, Object> typeMarshaller,
            GraphStatementFactory graphStatementFactory,
            VertexFactory vertexFactory,
            GraphSchemaInfo graphSchemaInfo,
            List<FieldMarshaller> fieldMarshallers) {

        super(graphStatementFactory, vertexFactory, graphSchemaInfo);
        this.fieldMarshallers = new ArrayList<>();
        this.relationshipField = relationshipField;
        this.relatedEntityPersistentType = relatedEntityPersistentType;
        this.typeMarshaller = typeMarshaller;
        this.graphStatementFactory = graphStatementFactory;
        this.vertexFactory = vertexFactory;
        this.fieldMarshallers = fieldMarshallers;

        PersistentType persistentType = relationshipField.getPersistentType();

        if (!(persistentType instanceof RelationshipEntityPersistentType)) {
            throw new PersistenceException("Invalid persistent type for relationship entity: " + persistentType);
        }

        RelationshipEntityPersistentType relationshipEntityPersistentType = (RelationshipEntityPersistentType) persistentType;
        this.startNodeField = relationshipEntityPersistentType.getStartNodeField();
        this.endNodeField = relationshipEntityPersistentType.getEndNodeField();
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap,
                        Graph graph) {

        if (entity == null) {
            return;
        }

        try {

            // A null relationship entity leaves the graph untouched, so any existing edge stays in
            // place.
            Object relationshipEntity = relationshipField.get(entity);

            if (relationshipEntity == null) {
                return;
            }

            Object relatedEntity = FieldUtils.readField(endNodeField, relationshipEntity, true);

            // The end node is required because its key values are the only way to find the vertex
            // to link to.
            if (relatedEntity == null) {
                throw new PersistenceException("End node value cannot be null");
            }

            // For any other end node type name nothing is written and existing edges are kept.
            if ("entityType".equals(this.relatedEntityPersistentType.getName())) {
                VertexRef relatedVertex = loadRelatedVertexRef(graph, relatedEntity);

                Vertex vertex = (Vertex) element;
                Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;

                Iterable<Edge> edges = vertex.getEdges(relationshipField.getColumnName(), direction);
                // Removing every current edge for this column and direction before adding one
                // keeps at most one edge per field, which unmarshal relies on.
                edges.forEach(graph::remove);

                // When the lookup yields no vertex, the old edges are already gone, so the field
                // ends up unlinked.
                if (relatedVertex != null) {

                    Edge edge = vertex.addEdge(relationshipField.getColumnName(), direction, relatedVertex);
                    // Each nested marshaller writes one field of the relationship entity as data
                    // on the new edge.
                    for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                        fieldMarshaller.marshal(relationshipEntity, edge, objectVertexMap, graph);
                    }
                }


            }
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap,
                          Graph graph) {

        if (entity == null) {
            return;
        }

        Vertex vertex = (Vertex) element;

        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
        Iterator<Edge> edges = vertex.getEdges(relationshipField.getColumnName(), direction).iterator();
        // Zero edges set the field to null, exactly one builds the relationship entity, and two or
        // more throw, since a single-valued field cannot hold them.
        Edge edge = edges.hasNext() ? edges.next() : null;

        if (edge == null) {
            relationshipField.set(entity, null);
        } else if (edges.hasNext()) {
            throw new PersistenceException("Found more than one related entity when there should only be one");
        } else {
            try {
                // The far vertex is the edge's end for outgoing relationships and its start for
                // incoming ones.
                Vertex relatedVertex = (Vertex) (direction == Direction.OUTGOING ? edge.getEnd() : edge.getStart());
                // The relationship entity is created reflectively from the declared field type,
                // which needs an accessible no-argument constructor.
                Object relationship = relationshipField.getField().getType().newInstance();
                for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                    fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
                }
                Object relatedEntity = typeMarshaller.unmarshal(relatedVertex, vertexObjectMap, graph);
                // The start node is the owning entity and the end node is the unmarshalled related
                // entity, matching the end node that marshal reads.
                FieldUtils.writeField(startNodeField, relationship, entity, true);
                FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);
                relationshipField.set(entity, relationship);
            } catch (Exception e) {
                // Any failure from reflection, the nested marshallers or the type marshaller
                // surfaces as PersistenceException.
                throw new PersistenceException(e);
            }
        }
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }

    /**
     * Reads the related entity's key values through the end node type's key field and resolves
     * them with findRef from the superclass; a null key list is rejected with
     * IllegalArgumentException before the lookup.
     */
    private VertexRef loadRelatedVertexRef(Graph graph, Object relatedEntity) {
        RelationshipEntityPersistentType relationshipEntityPersistentType = (RelationshipEntityPersistentType) relationshipField.getPersistentType();
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) relationshipEntityPersistentType.getEndNodePersistentType();
        List<Object> keys = nodeEntityPersistentType.getKeyPersistentField().getValues(relatedEntity);
        if (keys == null) {
            throw new IllegalArgumentException("Primary key of related entity cannot be null");
        }
        return findRef(graph, keys, nodeEntityPersistentType);
    }
}
