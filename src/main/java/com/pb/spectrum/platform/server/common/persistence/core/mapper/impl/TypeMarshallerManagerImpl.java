/*
 * Resolves a TypeMarshaller for a persistent type. It first looks in a map of marshallers
 * registered through put, then asks an injected list of factories in order. Registered entries
 * take precedence over any factory. A marshaller a factory creates is returned without being
 * stored in the map, so each later call for that type asks the factories again. The map is
 * synchronized so put and create can run on different threads.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.impl;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerManager;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeMarshallerManagerImpl implements TypeMarshallerManager {

    private List<TypeMarshallerFactory> typeMarshallerFactories;
    /**
     * Holds only entries added through put.
     */
    private Map<PersistentType, TypeMarshaller> typeMarshallerMap;

    public TypeMarshallerManagerImpl() {
        this.typeMarshallerMap = Collections.synchronizedMap(new HashMap<>());
    }

    public void setTypeMarshallerFactories(List<TypeMarshallerFactory> typeMarshallerFactories) {
        this.typeMarshallerFactories = typeMarshallerFactories;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        if (persistentType == null) {
            throw new IllegalArgumentException("Persistent type cannot be null");
        }

        // A registered marshaller short-circuits the factory search.
        TypeMarshaller typeMarshaller = typeMarshallerMap.get(persistentType);
        if (typeMarshaller != null)
            return typeMarshaller;

        // Order matters when two factories accept the same type; the earlier one in the list is
        // used.
        for (TypeMarshallerFactory typeMarshallerFactory : typeMarshallerFactories) {
            if (typeMarshallerFactory.accepts(persistentType))
                return typeMarshallerFactory.create(persistentType);
        }

        // Reached when nothing is registered for the type and no factory accepts it, including
        // when the list is empty.
        throw new IllegalArgumentException("Unsupported persistent field type: " + persistentType);
    }

    @Override
    public void put(PersistentType persistentType, TypeMarshaller typeMarshaller) {
        typeMarshallerMap.put(persistentType, typeMarshaller);
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Always throws; callers use create directly on the manager.
        throw new UnsupportedOperationException("Not applicable for manager");
    }
}
