/*
 * Builds key marshallers for fields that are PrimitiveKeyPersistentField instances whose type
 * class lacks CompositeId. It gets a type marshaller for the field's type from the injected
 * factory, wraps it in a property marshaller, and wraps that in a primitive key marshaller that
 * adds the null-key check. Because accepts excludes CompositeId types, this factory and the
 * composite key factory never both accept the same field. The type marshaller factory must be set
 * before createFieldMarshaller is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PrimitiveKeyPersistentField;

public class GraphPrimitiveKeyFieldMarshallerFactory<K> implements FieldMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        // The assert runs only when assertions are enabled; otherwise a wrong field type fails at
        // the cast below with ClassCastException.
        assert (KeyPersistentField.class.isAssignableFrom(persistentField.getClass()))
                : "Should have provided KeyPersistentField";
        KeyPersistentField field = (KeyPersistentField) persistentField;
        // The type marshaller depends on the key's own persistent type, for example an enum key
        // gets whatever marshaller accepts that enum type.
        TypeMarshaller typeMarshaller = typeMarshallerFactory.create(field.getPersistentType());
        FieldMarshaller fieldMarshaller = new GraphPropertyFieldMarshaller(field, typeMarshaller);
        return new GraphPrimitiveKeyFieldMarshaller(field, fieldMarshaller);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        // Both conditions must hold. For example, a PrimitiveKeyPersistentField whose type class
        // is Long is accepted, while one whose type class carries CompositeId is rejected.
        Class<?> typeClass = persistentField.getPersistentType().getType();
        CompositeId compositeId = typeClass.getAnnotation(CompositeId.class);
        return compositeId == null &&
                PrimitiveKeyPersistentField.class.isAssignableFrom(persistentField.getClass());
    }
}
