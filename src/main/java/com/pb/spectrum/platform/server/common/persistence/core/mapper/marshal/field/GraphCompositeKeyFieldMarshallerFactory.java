/*
 * Builds composite key marshallers for fields whose type class carries the CompositeId annotation.
 * For each component field of the key, it gets a type marshaller from the injected type marshaller
 * factory and wraps it in a property field marshaller. It then combines these, in component order,
 * into one composite key marshaller. The type marshaller factory must be set before
 * createFieldMarshaller is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.ArrayList;
import java.util.List;

public class GraphCompositeKeyFieldMarshallerFactory<K> implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        // accepts checks only the annotation on the type class, so a field that passes it but is
        // not a CompositeKeyPersistentField fails here with ClassCastException.
        CompositeKeyPersistentField compositeKeyPersistentField = (CompositeKeyPersistentField) persistentField;
        List<FieldMarshaller> fieldMarshallers = new ArrayList<>();

        // Marshallers are added in the order the composite field returns its components, and that
        // order is kept for marshal and unmarshal.
        compositeKeyPersistentField.getPersistentFields().forEach(field -> {
            TypeMarshaller typeMarshaller = typeMarshallerFactory.create(field.getPersistentType());
            FieldMarshaller fieldMarshaller = new GraphPropertyFieldMarshaller(field, typeMarshaller);
            fieldMarshallers.add(fieldMarshaller);
        });
        return new GraphCompositeKeyFieldMarshaller(compositeKeyPersistentField, fieldMarshallers);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        // Only the type class's annotation is checked; the field's own class is not.
        Class<?> typeClass = persistentField.getPersistentType().getType();
        CompositeId compositeId = typeClass.getAnnotation(CompositeId.class);
        return compositeId != null;
    }
}
