/*
 * Writes a composite key into a graph element. Each component property marshaller writes its own
 * property from the key object, and then all key values, joined with UNIQUE_DELIMITER, are stored
 * under UNIQUE_FIELD. Unmarshalling builds a fresh key object with the key type's no-argument
 * constructor, fills each component from the element, and sets the key on the entity. The joined
 * value uses the same format as AbstractFieldMarshaller.createCompositeValue, so lookups by
 * reference find the same property value.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphConstants;

import java.util.List;
import java.util.Map;

class GraphCompositeKeyFieldMarshaller implements FieldMarshaller {

    private CompositeKeyPersistentField keyField;
    /**
     * One property marshaller per key component, in component order. Each works on the key object,
     * not on the entity.
     */
    private List<FieldMarshaller> fieldMarshallers;

    GraphCompositeKeyFieldMarshaller(CompositeKeyPersistentField keyField, List<FieldMarshaller> fieldMarshallers) {
        this.keyField = keyField;
        this.fieldMarshallers = fieldMarshallers;
    }

    @Override
    public void marshal(Object entity, Element element, Map<Object, Vertex> objectVertexMap, Graph graph) {
        Object key = keyField.get(entity);
        // A null key is rejected before any property is written.
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
            // The key object is passed instead of the entity because the component fields belong
            // to the key class.
            fieldMarshaller.marshal(key, element, objectVertexMap, graph);
        }

        // Values come from the entity through the key field, and their order fixes the joined
        // string; for example [10, "eu"] becomes "10", the delimiter, then "eu".
        List<Object> keyValues = keyField.getValues(entity);
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (Object value : keyValues) {
            if (!isFirst) {
                builder.append(GraphConstants.UNIQUE_DELIMITER);
            }
            builder.append(value);
            isFirst = false;
        }
        element.setProperty(GraphConstants.UNIQUE_FIELD, builder.toString());
    }

    @Override
    public void unmarshal(Element element, Object entity, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        try {
            // The key class needs an accessible no-argument constructor; any failure here or in a
            // component is wrapped in PersistenceException below.
            Object key = keyField.getPersistentType().getType().newInstance();
            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.unmarshal(element, key, vertexObjectMap, graph);
            }
            // The key is set only after every component has been read, so a failure leaves the
            // entity's key field untouched.
            keyField.set(entity, key);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFieldName() {
        return keyField.getFieldName();
    }
}
