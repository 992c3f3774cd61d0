/*
 * Guards a single-valued key field. marshal rejects an entity whose key is null, and otherwise
 * lets the wrapped marshaller write the property from the whole entity. unmarshal delegates
 * reading and wraps any exception in PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;

import java.util.Map;

class GraphPrimitiveKeyFieldMarshaller implements FieldMarshaller {

    private KeyPersistentField keyField;
    /**
     * Built by the factory as a property marshaller over the same key field.
     */
    private FieldMarshaller fieldMarshaller;

    GraphPrimitiveKeyFieldMarshaller(KeyPersistentField keyField, FieldMarshaller fieldMarshaller) {
        this.keyField = keyField;
        this.fieldMarshaller = fieldMarshaller;
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Object key = keyField.get(entity);
        // Checked before delegating, so nothing is written for an entity without a key.
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        fieldMarshaller.marshal(entity, element, objectVertexMap, graph);
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        try {
            fieldMarshaller.unmarshal(element, entity, vertexObjectMap, graph);
        } catch (Exception e) {
            // Every exception from the delegate, runtime ones included, reaches the caller as a
            // PersistenceException.
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFieldName() {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
