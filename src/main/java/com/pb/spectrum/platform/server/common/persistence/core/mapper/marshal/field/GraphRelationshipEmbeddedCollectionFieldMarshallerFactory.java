/*
 * Picks relationship fields that hold an embedded collection of node entities. For each one it
 * builds a GraphRelationshipEmbeddedCollectionFieldMarshaller. Unlike the property factory, it
 * builds the type marshaller from the collection's value type, so that marshaller handles one
 * element at a time. setTypeMarshallerFactory must be called before createFieldMarshaller.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class GraphRelationshipEmbeddedCollectionFieldMarshallerFactory
        implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        // Both casts depend on accepts having returned true for this field.
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentField.getPersistentType();
        TypeMarshaller typeMarshaller = typeMarshallerFactory.create(collectionPersistentType.getValueType());
        return new GraphRelationshipEmbeddedCollectionFieldMarshaller((RelationshipField) persistentField, typeMarshaller);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        PersistentType persistentType = persistentField.getPersistentType();
        // All four conditions must hold: a collection type, a RelationshipField, marked embedded,
        // and a NodeEntityPersistentType value type. Any single failure returns false.
        if (persistentType.isCollectionType() && persistentField instanceof RelationshipField) {
            RelationshipField relationshipField = (RelationshipField) persistentField;
            if (! relationshipField.isEmbedded()) {
                return false;
            }
            CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
            PersistentType relatedPersistentType = collectionPersistentType.getValueType();
            return (relatedPersistentType instanceof NodeEntityPersistentType);
        }
        return false;
    }
}
