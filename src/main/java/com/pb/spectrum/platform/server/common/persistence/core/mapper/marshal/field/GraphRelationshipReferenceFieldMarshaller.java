/*
 * Maps a single-valued, non-embedded relationship field between an entity and the graph vertex
 * that stores it. marshal replaces the vertex's edges labelled with the field's column name with
 * one edge to the related entity's existing vertex, which it finds by its primary key values; the
 * related entity itself is never written. unmarshal follows the first such edge back and turns the
 * VertexRef into an entity with the type marshaller. Both methods take the edge direction from the
 * field's isOutgoing flag, so writing and reading stay symmetric.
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
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the field metadata and the type marshaller, which only unmarshal uses; the graph services
 * go to the AbstractFieldMarshaller constructor.
 */
class GraphRelationshipReferenceFieldMarshaller extends AbstractFieldMarshaller implements FieldMarshaller {
    private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipReferenceFieldMarshaller.class);
    private RelationshipField relationshipField;
    private TypeMarshaller<Vertex, Object> typeMarshaller;

    GraphRelationshipReferenceFieldMarshaller(RelationshipField relationshipField,
                                                     TypeMarshaller<Vertex, Object> typeMarshaller,
                                                     GraphStatementFactory graphStatementFactory,
                                                     VertexFactory vertexFactory,
                                                     GraphSchemaInfo graphSchemaInfo) {
        super(graphStatementFactory, vertexFactory, graphSchemaInfo);
        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.graphStatementFactory = graphStatementFactory;
        this.vertexFactory = vertexFactory;
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        if (entity == null) {
            return;
        }

        // Load the related entity; only a ref to its vertex is linked, the entity itself is not marshalled
        Object relatedEntity = relationshipField.get(entity);
        if (relatedEntity == null) {
            logger.debug("Null value found for related entity");
            return;
        }

        PersistentType persistentType = relationshipField.getPersistentType();
        // Links are written only when the field's type is named "entityType"; for any other type
        // name, marshal leaves the vertex unchanged.
        if ("entityType".equals(persistentType.getName())) {
            // The ref is looked up before the old edges are removed, so a null primary key throws
            // while the existing link is still intact.
            VertexRef relatedVertex = loadRelatedVertexRef(graph, relatedEntity);

            Vertex vertex = (Vertex) element;
            Direction direction = relationshipField.isOutgoing() ?
                    Direction.OUTGOING : Direction.INCOMING;

            // Clear out link
            Iterable<Edge> edges = vertex.getEdges(relationshipField.getColumnName(), direction);
            // Every existing edge with this label and direction is removed first, so after marshal
            // the vertex holds at most one such edge.
            edges.forEach(graph::remove);

            // Now set the new link value or skip if value is not set
            if ( relatedVertex != null ) {
                vertex.addEdge(relationshipField.getColumnName(), direction, relatedVertex);
            }
        }
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (entity == null) {
            return;
        }

        Vertex vertex = (Vertex) element;
        Direction direction = relationshipField.isOutgoing() ?
                Direction.OUTGOING : Direction.INCOMING;
        // Only the first neighbour is read; any further edges with the same label and direction
        // are ignored.
        Object related = getLink(vertex, relationshipField.getColumnName(), direction);


        // With no edge the field is set to null, so a value already on the entity is cleared.
        if (related == null) {
            relationshipField.set(entity, null);
            return;
        }

        // The type marshaller turns the VertexRef into the related entity object, sharing the same
        // vertexObjectMap and graph.
        Object relatedEntity = typeMarshaller.unmarshal(related, vertexObjectMap, graph);
        relationshipField.set(entity, relatedEntity);
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }

    private VertexRef loadRelatedVertexRef(Graph graph, Object relatedEntity) {
        // Get the primary key values, then look up the related vertex ref by them
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) relationshipField.getPersistentType();
        List<Object> keys = nodeEntityPersistentType.getKeyPersistentField().getValues(relatedEntity);
        // A null key list means the related vertex cannot be located, so this throws instead of
        // writing a link.
        if (keys == null) {
            throw new IllegalArgumentException("Primary key of related entity cannot be null");
        }
        // When findRef yields null, marshal removes the old edges and adds none.
        return findRef(graph, keys, (NodeEntityPersistentType) relationshipField.getPersistentType());
    }

    private Object getLink(Vertex vertex, String columnName, Direction direction) {
        Iterable<VertexRef> vertices = vertex.getVertices(columnName, direction);
        Iterator<VertexRef> iterVertices = vertices.iterator();
        if (iterVertices.hasNext()) {
            return iterVertices.next();
        }
        return null;
    }
}
