/*
 * Accepts embedded relationship fields whose persistent type is a schema type and builds a
 * GraphRelationshipEmbeddedFieldMarshaller for each one. The type marshaller is built from that
 * type. setTypeMarshallerFactory must be called before createFieldMarshaller.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;

public class GraphRelationshipEmbeddedFieldMarshallerFactory
        implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        TypeMarshaller typeMarshaller = typeMarshallerFactory.create(persistentField.getPersistentType());
        return new GraphRelationshipEmbeddedFieldMarshaller((RelationshipField) persistentField, typeMarshaller);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        // The instanceof test comes before the cast, so short-circuit evaluation means the cast
        // only runs on a RelationshipField.
        return persistentField.getPersistentType().isSchemaType()
                && (persistentField instanceof RelationshipField)
                && ((RelationshipField) persistentField).isEmbedded();
    }
}
