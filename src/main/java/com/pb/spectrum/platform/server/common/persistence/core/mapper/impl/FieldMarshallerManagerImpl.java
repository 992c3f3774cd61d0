/*
 * Acts as a composite field marshaller factory that hands each persistent field to the first
 * injected factory whose accepts returns true. The list order therefore sets priority, and the
 * list must be set before createFieldMarshaller is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.impl;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.List;

public class FieldMarshallerManagerImpl implements FieldMarshallerFactory {

    private List<FieldMarshallerFactory> marshallerFactories;

    public void setMarshallerFactories(List<FieldMarshallerFactory> marshallerFactories) {
        this.marshallerFactories = marshallerFactories;
    }

    @Override
    public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
        // The first match wins and later factories are never asked.
        for (FieldMarshallerFactory marshallerFactory : marshallerFactories) {
            if (marshallerFactory.accepts(persistentField)) {
                return marshallerFactory.createFieldMarshaller(persistentField);
            }
        }
        // Reached when no factory accepts the field, including when the list is empty.
        throw new PersistenceException("Unable to find marshaller factory for persistent field: " + persistentField);
    }

    @Override
    public boolean accepts(PersistentField persistentField) {
        // Always throws, so this manager cannot be placed in another manager's factory list.
        throw new UnsupportedOperationException("Not supported on field marshaller manager");
    }
}
