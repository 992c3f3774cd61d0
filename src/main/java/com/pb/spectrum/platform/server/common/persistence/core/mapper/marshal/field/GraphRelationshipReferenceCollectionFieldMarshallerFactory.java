/*
 * Chooses and builds field marshallers for relationship fields whose value is a collection of node
 * entities stored by reference rather than embedded. accepts filters on the field's metadata.
 * createFieldMarshaller pairs the field with a type marshaller for the collection's element type
 * and with the graph services injected through the setters. All setters must be called before
 * createFieldMarshaller, because their current values go straight into each new marshaller.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class GraphRelationshipReferenceCollectionFieldMarshallerFactory implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;
    private GraphStatementFactory graphStatementFactory;
    private VertexFactory vertexFactory;
    private GraphSchemaInfo graphSchemaInfo;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    public void setGraphStatementFactory(GraphStatementFactory graphStatementFactory) {
        this.graphStatementFactory = graphStatementFactory;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setGraphSchemaInfo(GraphSchemaInfo graphSchemaInfo) {
        this.graphSchemaInfo = graphSchemaInfo;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {

        // Both casts rely on accepts having returned true for this field; any other field makes
        // them throw ClassCastException.
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentField.getPersistentType();
        // The type marshaller is made for the element type, not the collection type, so it handles
        // one related vertex at a time.
        TypeMarshaller<Vertex, Object> typeMarshaller = typeMarshallerFactory.create(collectionPersistentType.getValueType());
        return new GraphRelationshipReferenceCollectionFieldMarshaller((RelationshipField) persistentField,
                typeMarshaller,
                graphStatementFactory,
                vertexFactory,
                graphSchemaInfo);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        PersistentType persistentType = persistentField.getPersistentType();
        // The type check runs first, so the later cast to CollectionPersistentType never sees a
        // non-collection type.
        if (!persistentType.isCollectionType()) {
            return false;
        }
        if (!(persistentField instanceof RelationshipField)) {
            return false;
        }
        RelationshipField relationshipField = (RelationshipField) persistentField;
        // Embedded relationships are rejected; only links to separately stored vertices are
        // accepted here.
        if (relationshipField.isEmbedded()) {
            return false;
        }
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
        PersistentType relatedPersistentType = collectionPersistentType.getValueType();
        // Accepted only when the element type is a node entity: a List of some node entity type
        // passes, while a List of strings fails here.
        return (relatedPersistentType instanceof NodeEntityPersistentType);
    }
}
