/*
 * Writes and reads a List or Set of relationship entities as edges from the owning vertex to
 * vertices located by the related entities' keys. marshal deletes the owner's existing edges for
 * the field. Then, for each relationship entity, it resolves the related vertex from the end
 * node's key values, adds an edge carrying its position in $index, and lets the sub-marshallers
 * write the relationship's own fields onto that edge. unmarshal walks the same edges and rebuilds
 * each relationship object with the sub-marshallers and the type marshaller. It sets each object's
 * start node to the owner and end node to the related entity, and uses $index to order lists.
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
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;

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

class GraphRelationshipEntityReferenceCollectionFieldMarshaller extends AbstractFieldMarshaller implements FieldMarshaller {
    private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipEntityReferenceCollectionFieldMarshaller.class);

    private RelationshipField relationshipField;
    private RelationshipEntityPersistentType relationshipEntityPersistentType;
    private TypeMarshaller<Object, Vertex> typeMarshaller;
    /**
     * True when the field's persistent type is named listType. It decides whether unmarshal
     * restores order from $index into an ArrayList or collects the relationships into a HashSet.
     */
    private boolean isList;
    private List<FieldMarshaller> fieldMarshallers = new ArrayList<>();
    private Field endNodeField;
    private Field startNodeField;

    GraphRelationshipEntityReferenceCollectionFieldMarshaller(
        RelationshipField relationshipField,
        TypeMarshaller<Object, Vertex> typeMarshaller,
        GraphStatementFactory graphStatementFactory,
        VertexFactory vertexFactory,
        GraphSchemaInfo graphSchemaInfo,
        List<FieldMarshaller> fieldMarshallers)
    {
        super(graphStatementFactory, vertexFactory, graphSchemaInfo);

        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.fieldMarshallers = fieldMarshallers;

        isList = "listType".equals(relationshipField.getPersistentType().getName());

        CollectionPersistentType collectionPersistentType = (CollectionPersistentType)relationshipField.getPersistentType();
        PersistentType relatedPersistentType = collectionPersistentType.getValueType();

        // The element type must be a relationship entity; otherwise construction fails with
        // PersistenceException before any marshalling happens.
        if (!(relatedPersistentType instanceof RelationshipEntityPersistentType)) {
            throw new PersistenceException("Invalid persistent type for relationship entity: " + relatedPersistentType);
        }

        this.relationshipEntityPersistentType = (RelationshipEntityPersistentType)relatedPersistentType;

        startNodeField = relationshipEntityPersistentType.getStartNodeField();
        endNodeField = relationshipEntityPersistentType.getEndNodeField();
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        String columnName = relationshipField.getColumnName();

        Vertex vertex = (Vertex)element;
        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;

        // All existing edges for this column and direction are removed first, so saving replaces
        // the stored collection instead of adding to it. This runs before the null check, so a
        // null collection leaves the owner with no such edges.
        vertex.getEdges(columnName, direction).forEach(graph::remove);

        Collection relationshipEntities = (Collection)relationshipField.get(entity);

        if (relationshipEntities == null) {
            return;
        }

        PersistentType persistentType = relationshipField.getPersistentType();

        CollectionPersistentType collectionPersistentType = (CollectionPersistentType)persistentType;
        RelationshipEntityPersistentType relationshipEntityPersistentType = (RelationshipEntityPersistentType)collectionPersistentType.getValueType();
        SchemaPersistentType schemaPersistentType = relationshipEntityPersistentType.getEndNodePersistentType();

        // The end node type must be named entityType; any other end node type is rejected with
        // IllegalArgumentException before any edge is added.
        if (!"entityType".equals(schemaPersistentType.getName())) {
            throw new IllegalArgumentException("Linked collections of types other than entities is not supported: " + collectionPersistentType.getValueType());
        }

        int index = 0;

        for (Object relationshipEntity : relationshipEntities) {
            Object relatedEntity = relationshipEntityPersistentType.getEndNodeValue(relationshipEntity);

            // The related entity itself is not written here; the edge only links to the vertex
            // reference resolved from its key values.
            VertexRef relatedVertex = loadRelatedVertexRef(graph, relatedEntity);

            Edge edge = vertex.addEdge(columnName, direction, relatedVertex);

            // $index records the iteration position. For example, a list [a, b, c] gives edges
            // with 0, 1 and 2. For a set it follows the set's iteration order and is not read
            // back.
            edge.setProperty("$index", index++);

            // Runs after the edge is added because each sub-marshaller writes onto the edge, using
            // the relationship entity as its source.
            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.marshal(relationshipEntity, edge, objectVertexMap, graph);
            }
        }
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (entity == null) {
            return;
        }

        try {
            String columnName = relationshipField.getColumnName();

            Vertex vertex = (Vertex)element;
            Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;

            // Uses the same column name and direction as marshal, so exactly the edges marshal
            // wrote are read back.
            Collection<Edge> edges = vertex.getEdges(columnName, direction);

            Collection<Object> unmarshalledValues;

            if (isList) {
                // The array is sized to the edge count and filled by $index, so list order
                // survives whatever order getEdges returns. For example, edges read as c(2), a(0),
                // b(1) yield [a, b, c]. This relies on the indexes running from 0 to size-1, as
                // marshal writes them.
                Object[] values = new Object[edges.size()];

                for (Edge edge : edges) {
                    VertexRef relatedVertex = direction == Direction.OUTGOING ? edge.getEnd() : edge.getStart();

                    // A new relationship object is created per edge through the relationship
                    // type's no-argument constructor.
                    Object relationship = relationshipEntityPersistentType.getType().newInstance();

                    for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                        fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
                    }

                    Object relatedEntity = typeMarshaller.unmarshal((Vertex)relatedVertex, vertexObjectMap, graph);
                    FieldUtils.writeField(startNodeField, relationship, entity, true);
                    FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);

                    Number index = (Number)edge.getProperty("$index");

                    values[index.intValue()] = relationship;
                }

                unmarshalledValues = new ArrayList<>();

                // The array is copied into an ArrayList so the field receives a growable list.
                Collections.addAll(unmarshalledValues, values);
            } else {
                // Sets ignore $index; relationship objects are added in edge order, and duplicates
                // are merged by the relationship class's equals.
                unmarshalledValues = new HashSet<>();

                for (Edge edge : edges) {
                    VertexRef relatedVertex = direction == Direction.OUTGOING ? edge.getEnd() : edge.getStart();

                    Object relationship = relationshipEntityPersistentType.getType().newInstance();

                    for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                        fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
                    }

                    Object relatedEntity = typeMarshaller.unmarshal((Vertex)relatedVertex, vertexObjectMap, graph);
                    FieldUtils.writeField(startNodeField, relationship, entity, true);
                    FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);

                    unmarshalledValues.add(relationship);
                }
            }

            // On success the field receives a new collection, which is empty when no edges exist,
            // replacing any earlier value.
            relationshipField.set(entity, unmarshalledValues);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }

    /**
     * Reads the key values of the related entity through the end node type's key field and
     * resolves them to a vertex reference with the inherited findRef. A null key list is rejected
     * with IllegalArgumentException.
     */
    private VertexRef loadRelatedVertexRef(Graph graph, Object relatedEntity) {
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType)relationshipField.getPersistentType();
        RelationshipEntityPersistentType relationshipEntityPersistentType = (RelationshipEntityPersistentType)collectionPersistentType.getValueType();
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType)relationshipEntityPersistentType.getEndNodePersistentType();
        List<Object> keys = nodeEntityPersistentType.getKeyPersistentField().getValues(relatedEntity);

        if (keys == null) {
            throw new IllegalArgumentException("Primary key of related entity cannot be null");
        }

        return findRef(graph, keys, nodeEntityPersistentType);
    }
}
