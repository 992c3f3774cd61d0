/*
 * Builds field marshallers for collection fields whose elements are relationship entities stored
 * in embedded form. accepts selects such fields by their @Relationship annotation, collection
 * type, element type and lifecycle. createFieldMarshaller then builds one sub-marshaller per field
 * of the relationship entity through the injected field marshaller factory and a type marshaller
 * for the relationship's end node through the injected type marshaller factory. It hands both to
 * the embedded collection marshaller. Both setters must be called before createFieldMarshaller,
 * which uses both factories.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GraphRelationshipEntityEmbeddedCollectionFieldMarshallerFactory implements FieldMarshallerFactory {
    /**
     * Called once per field of the relationship entity; the returned marshallers keep the order in
     * which getFields yields the fields.
     */
    private FieldMarshallerFactory fieldMarshallerFactory;
    private TypeMarshallerFactory typeMarshallerFactory;

    public void setFieldMarshallerFactory(FieldMarshallerFactory fieldMarshallerFactory) {
        this.fieldMarshallerFactory = fieldMarshallerFactory;
    }

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        // These casts assume accepts returned true: the field's type is a collection whose element
        // type is a relationship entity. Any other field fails here with ClassCastException.
        RelationshipEntityPersistentType relationshipPersistentType = (RelationshipEntityPersistentType)((CollectionPersistentType)persistentField.getPersistentType()).getValueType();

        List<FieldMarshaller> fieldMarshallers = new ArrayList<>();
        relationshipPersistentType.getFields().forEach(subPersistentField -> {
            FieldMarshaller marshaller = fieldMarshallerFactory.createFieldMarshaller(subPersistentField);

            fieldMarshallers.add(marshaller);
        });

        // Only the end node's type gets a type marshaller; the relationship's own fields are
        // covered by the sub-marshallers built above.
        PersistentType relatedEntityPersistentType = relationshipPersistentType.getEndNodePersistentType();

        TypeMarshaller<Object, Vertex> typeMarshaller = typeMarshallerFactory.create(relatedEntityPersistentType);

        return new GraphRelationshipEntityEmbeddedCollectionFieldMarshaller((RelationshipField) persistentField, typeMarshaller, fieldMarshallers);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        // These checks run only when the JVM has assertions enabled; otherwise a null field or
        // type surfaces as a NullPointerException further down.
        assert persistentField != null : "persistent field cannot be null";
        assert persistentField.getPersistentType() != null : "persistent type cannot be null";

        Field field = persistentField.getField();
        PersistentType persistentType = persistentField.getPersistentType();

        Relationship relationshipAnnotation = field.getAnnotation(Relationship.class);

        // A @Relationship field that is not a collection returns false here; the single-valued
        // embedded factory's accepts, which requires a non-collection type, matches it instead.
        if (relationshipAnnotation != null && persistentType.isCollectionType()) {
            CollectionPersistentType collectionPersistentType = (CollectionPersistentType)persistentType;

            PersistentType relatedPersistentType = collectionPersistentType.getValueType();

            // Both conditions must hold. For example, a list of relationship entities annotated
            // with lifecycle EMBEDDED is accepted, while the same list with any other lifecycle
            // returns false.
            return relatedPersistentType instanceof RelationshipEntityPersistentType &&
                    relationshipAnnotation.lifecycle() == Relationship.Lifecycle.EMBEDDED;
        }

        return false;
    }
}
