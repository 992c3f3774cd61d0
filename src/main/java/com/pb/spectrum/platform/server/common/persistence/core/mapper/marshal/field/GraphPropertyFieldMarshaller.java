/*
 * Copies one scalar entity field to and from a property of a graph element, stored under the
 * field's column name. marshal reads the field and converts it with the field's own converter when
 * one is set, or else with the type marshaller. When the field is marked encrypted, it then
 * encrypts the converted value before storing it. unmarshal runs the same steps in reverse order:
 * decrypt, then convert, then write to the entity. A null field or a null stored property is
 * passed through as null, with no conversion or encryption.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.Map;

/**
 * <p>Graph field marshaller for handling properties</p>.
 */
class GraphPropertyFieldMarshaller implements FieldMarshaller {

    /**
     * Field metadata that drives every step: the column name, the optional converter and the
     * encrypted flag.
     */
    private PersistentField persistentField;
    private TypeMarshaller typeMarshaller;

    GraphPropertyFieldMarshaller(PersistentField persistentField, TypeMarshaller typeMarshaller) {
        this.persistentField = persistentField;
        this.typeMarshaller = typeMarshaller;
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        // A null entity leaves the element untouched.
        if (entity == null) {
            return;
        }
        Object value = persistentField.get(entity);
        if (value == null) {
            // Null is still handed to setProperty instead of being skipped, so converters and
            // encryption never see a null.
            element.setProperty(persistentField.getColumnName(), null);
            return;
        }
        Object marshalledValue;
        // A field-level converter takes precedence, and the type marshaller is then not consulted
        // at all.
        if (persistentField.getFieldConverter() != null) {
            marshalledValue = persistentField.getFieldConverter().marshal(value);
        } else {
            marshalledValue = typeMarshaller.marshal(value, graph, objectVertexMap);
        }
        // Encryption runs after conversion, so it sees the stored form, which must be a String or
        // byte[].
        if (persistentField.isEncrypted()) {
            marshalledValue = encryptField(marshalledValue);
        }
        element.setProperty(persistentField.getColumnName(), marshalledValue);
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (element == null) {
            return;
        }
        Object marshalledValue = element.getProperty(persistentField.getColumnName());
        if (marshalledValue == null) {
            persistentField.set(entity, null);
            return;
        }
        // Decryption comes before conversion, mirroring marshal, so the converter gets back the
        // same form it produced.
        if (persistentField.isEncrypted()) {
            marshalledValue = decryptField(marshalledValue);
        }
        Object value;
        if (persistentField.getFieldConverter() != null) {
            value = persistentField.getFieldConverter().unmarshal(marshalledValue);
        } else {
            value = typeMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph);
        }
        persistentField.set(entity, value);
    }

    private Object encryptField(Object marshalledValue) {
        // Only String and byte[] can be encrypted; any other converted type, for example a Long,
        // throws IllegalArgumentException naming the field.
        if (marshalledValue instanceof String) {
            marshalledValue = ColumnEncryptor.getInstance().encrypt((String) marshalledValue);
        } else if (marshalledValue instanceof byte[]) {
            marshalledValue = ColumnEncryptor.getInstance().encrypt((byte[]) marshalledValue);
        } else {
            throw new IllegalArgumentException("Unable to encrypt non-string or non-byte[] field: " + persistentField);
        }
        return marshalledValue;
    }

    private Object decryptField(Object marshalledValue) {
        // Same type rule as encryptField; a stored value of any other type throws.
        if (marshalledValue instanceof String) {
            marshalledValue = ColumnEncryptor.getInstance().decrypt((String) marshalledValue);
        } else if (marshalledValue instanceof byte[]) {
            marshalledValue = ColumnEncryptor.getInstance().decrypt((byte[]) marshalledValue);
        } else {
            throw new IllegalArgumentException("Unable to decrypt non-string or non-byte[] field: " + persistentField);
        }
        return marshalledValue;
    }

    @Override
    public String getFieldName() {
        return persistentField.getFieldName();
    }
}
