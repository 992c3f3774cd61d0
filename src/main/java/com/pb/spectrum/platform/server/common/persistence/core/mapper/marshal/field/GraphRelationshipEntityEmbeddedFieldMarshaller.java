/*
 * Writes and reads one single-valued relationship-entity field as an edge between the owning
 * vertex and a vertex built for the related entity. marshal reads the relationship object from the
 * owner and marshals its end-node entity into a vertex through the type marshaller. It links that
 * vertex with an edge named by the field's column, then lets the sub-marshallers write the
 * relationship's own fields onto the edge. unmarshal reverses this from the first matching edge,
 * rebuilding a relationship object whose start node is the owner and whose end node is the
 * unmarshalled related entity.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphRelationshipEntityEmbeddedFieldMarshaller implements FieldMarshaller {
    private static final Logger logger = LoggerFactory.getLogger(GraphRelationshipEntityEmbeddedFieldMarshaller.class);

    private RelationshipField relationshipField;
    private TypeMarshaller<Object, Vertex> typeMarshaller;
    private List<FieldMarshaller> fieldMarshallers = new ArrayList<>();
    /**
     * Reflective fields of the relationship entity class that hold the related (end) entity and
     * the owner (start) entity; both are resolved once in the constructor.
     */
    private Field endNodeField;
    private Field startNodeField;

    GraphRelationshipEntityEmbeddedFieldMarshaller(
        RelationshipField relationshipField,
        TypeMarshaller<Object, Vertex> typeMarshaller,
        List<FieldMarshaller> fieldMarshallers)
    {
        this.relationshipField = relationshipField;
        this.typeMarshaller = typeMarshaller;
        this.fieldMarshallers = fieldMarshallers;

        PersistentType persistentType = relationshipField.getPersistentType();

        // Rejects fields whose persistent type is not a relationship entity, so the node-field
        // lookups below always work on a relationship entity type.
        if (!(persistentType instanceof RelationshipEntityPersistentType)) {
            throw new PersistenceException("Invalid persistent type for relationship entity: " + persistentType);
        }

        RelationshipEntityPersistentType relationshipEntityPersistentType = (RelationshipEntityPersistentType)persistentType;

        startNodeField = relationshipEntityPersistentType.getStartNodeField();
        endNodeField = relationshipEntityPersistentType.getEndNodeField();
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        if (entity == null) {
            return;
        }

        try {
            // A null relationship, or one whose end node is null, writes no edge, so the owner
            // vertex gets no edge for this field.
            Object relationshipEntity = relationshipField.get(entity);
            if (relationshipEntity == null) {
                return;
            }

            Object relatedEntity = FieldUtils.readField(endNodeField, relationshipEntity, true);

            if (relatedEntity == null) {
                logger.debug("Null value found for related entity");
                return;
            }

            // The related entity is marshalled first because the edge needs an existing target
            // vertex.
            Vertex embeddedVertex = typeMarshaller.marshal(relatedEntity, graph, objectVertexMap);

            Vertex vertex = (Vertex)element;
            // isOutgoing decides the owner's side: outgoing makes the owner the edge start,
            // incoming makes it the end. unmarshal uses the same rule to pick the far vertex.
            Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
            Edge edge = vertex.addEdge(relationshipField.getColumnName(), direction, embeddedVertex);

            // Runs after the edge exists because each sub-marshaller receives the edge as its
            // element and the relationship entity as its source object.
            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.marshal(relationshipEntity, edge, objectVertexMap, graph);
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
        Vertex vertex = (Vertex) element;
        Direction direction = relationshipField.isOutgoing() ? Direction.OUTGOING : Direction.INCOMING;
        Iterator<Edge> edges = vertex.getEdges(relationshipField.getColumnName(), direction).iterator();
        // No edge means no stored relationship, so the field is explicitly set to null rather than
        // keeping whatever value the entity already had.
        if (!edges.hasNext()) {
            relationshipField.set(entity, null);
            return;
        }
        // Only the first edge is read; any further edges with the same column name and direction
        // are ignored.
        Edge edge = edges.next();
        try {
            // For an outgoing relationship the related vertex is the edge end, otherwise its
            // start, matching how marshal added the edge.
            Vertex embeddedVertex = (Vertex) (direction == Direction.OUTGOING ? edge.getEnd() : edge.getStart());
            // Created through the declared field type's no-argument constructor, so that type must
            // be instantiable that way.
            Object relationship = relationshipField.getField().getType().newInstance();
            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.unmarshal(edge, relationship, vertexObjectMap, graph);
            }
            Object relatedEntity = typeMarshaller.unmarshal(embeddedVertex, vertexObjectMap, graph);
            // The start node is set to the owning entity passed in rather than read from the
            // graph; the end node is set to the freshly unmarshalled related entity.
            FieldUtils.writeField(startNodeField, relationship, entity, true);
            FieldUtils.writeField(endNodeField, relationship, relatedEntity, true);
            relationshipField.set(entity, relationship);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFieldName() {
        return relationshipField.getFieldName();
    }
}
