/*
 * Maps a @Relationship field that holds a collection of node entities onto edges of the owning
 * vertex, and back. marshal drops every edge with the field's column name and direction, then adds
 * one edge per element to the vertex found by that element's key. It records the element's
 * position as the $index edge property. unmarshal follows the same edges and turns each far vertex
 * into an entity through the type marshaller. It rebuilds either a list ordered by $index or a
 * set, depending on whether the collection type is named "listType".
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class GraphRelationshipReferenceCollectionFieldMarshaller
        extends AbstractFieldMarshaller
        implements FieldMarshaller {

    private RelationshipField relationshipField;
    private TypeMarshaller<Vertex, Object> typeMarshaller;
    /**
     * True when the collection type is named "listType"; it decides whether unmarshal restores
     * order from $index or builds a HashSet.
     */
    private boolean isList;

    GraphRelationshipReferenceCollectionFieldMarshaller(
            RelationshipField relationshipField,
            TypeMarshaller<Vertex, Object> typeMarshaller,
            GraphStatementFactory graphStatementFactory,
            VertexFactory vertexFactory,
            GraphSchemaInfo graphSchemaInfo) {

        super(graphStatementFactory, vertexFactory, graphSchemaInfo);
        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.graphStatementFactory = graphStatementFactory;
        this.vertexFactory = vertexFactory;

        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) relationshipField.getPersistentType();
        this.isList = "listType".equals( collectionPersistentType.getName() );

        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) collectionPersistentType.getValueType();

        // Element types with a composite key are rejected when the marshaller is built; an element
        // type without a key field passes this check.
        if ((nodeEntityPersistentType.getKeyPersistentField() != null)
                &&
                nodeEntityPersistentType.getKeyPersistentField().isComposite()) {
            throw new UnsupportedOperationException("Unable to support linked collection nodes based on composite key: "+getFieldName());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void marshal(Object entity,
                        Element element,
                        Map<Object,Vertex> objectVertexMap,
                        Graph graph) {

        String columnName = relationshipField.getColumnName();
        Vertex vertex = (Vertex) element;
        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;

        // Edges are removed before the null check, so a null collection leaves the vertex with no
        // edges for this field.
        vertex.getEdges(columnName, direction).forEach(graph::remove);

        Collection relatedEntities = (Collection) relationshipField.get(entity);
        if (relatedEntities == null) {
            return;
        }
        PersistentType persistentType = relationshipField.getPersistentType();
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
        // Only collections of node entities are linked; any other value type name throws
        // IllegalArgumentException after the old edges are already gone.
        if (!"entityType".equals(collectionPersistentType.getValueType().getName())) {
            throw new IllegalArgumentException("Linked collections of types other than entities is not supported: "+collectionPersistentType.getValueType());
        }
        // the position is stored on each edge so list order survives a round trip
        int index = 0;
        for (Object relatedEntity : relatedEntities) {
            VertexRef relatedVertex = loadRelatedVertex(graph, relatedEntity);
            Edge edge = vertex.addEdge(columnName, direction, relatedVertex);
            // For a collection [A, B, C] the edges get $index 0, 1 and 2 in iteration order; for a
            // set, that order is whatever the set's iterator yields.
            edge.setProperty("$index", index++);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void unmarshal(Element element, Object entity, Map<Vertex,Object> vertexObjectMap,
                          Graph graph) {

        if (entity == null) {
            return;
        }

        String columnName = relationshipField.getColumnName();
        Vertex vertex = (Vertex) element;
        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
        Collection<Edge> edges = vertex.getEdges(columnName, direction);
        Collection<Object> unmarshalledValues;

        if (isList) {

            // The array is sized by edge count and filled by $index, so edges numbered 0 to size
            // minus 1 by marshal land back in their original slots, whatever order getEdges
            // returns them in. An edge without $index fails with NullPointerException, and an
            // index outside that range fails with ArrayIndexOutOfBoundsException.
            Object[] values = new Object[edges.size()];
            for (Edge edge : edges) {
                VertexRef relatedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();

                Object unmarshalledValue = typeMarshaller.unmarshal(relatedVertex, vertexObjectMap, graph);
                Number index = (Number) edge.getProperty("$index");
                values[index.intValue()] = unmarshalledValue;

            }

            // The filled array is copied into a new ArrayList, which replaces whatever collection
            // the field held before.
            unmarshalledValues = new ArrayList<>();
            Collections.addAll(unmarshalledValues, values);
        }
        else {
            // In the set branch $index is ignored, and related vertices that unmarshal to equal
            // objects collapse into one element.
            unmarshalledValues = new HashSet<>();
            for (Edge edge : edges) {
                VertexRef relatedVertex = (direction == Direction.OUTGOING) ? edge.getEnd() : edge.getStart();
                Object unmarshalledValue = typeMarshaller.unmarshal(relatedVertex, vertexObjectMap, graph);
                unmarshalledValues.add(unmarshalledValue);
            }
        }
        relationshipField.set(entity, unmarshalledValues);
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }

    /**
     * Every key value must be non-null before findRef from the superclass resolves the element's
     * vertex; composite keys are already rejected by the constructor.
     */
    private VertexRef loadRelatedVertex(Graph graph, Object relatedEntity) {
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) relationshipField.getPersistentType();
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) collectionPersistentType.getValueType();
        List<Object> keys = nodeEntityPersistentType.getKeyPersistentField().getValues(relatedEntity);
        for (Object key : keys) {
            if (key == null) {
                throw new IllegalArgumentException("Primary key of related entity cannot be null");
            }
        }
        return findRef(graph, keys, nodeEntityPersistentType);
    }
}
