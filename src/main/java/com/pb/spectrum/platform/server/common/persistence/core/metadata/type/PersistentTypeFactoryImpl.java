/*
 * Resolves a reflected Java type to a PersistentType. It first looks the type up in the shared
 * PersistentTypeMap, which acts as a cache. On a miss it asks each delegate factory, in list
 * order, whether it accepts the type. The first one that does builds the type, and the result is
 * stored in the map so later calls for the same type get that same instance. Both collaborators
 * arrive through setters and must be set before create or accepts is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.PersistentTypeMap;

import java.lang.reflect.Type;
import java.util.List;

public class PersistentTypeFactoryImpl implements PersistentTypeFactory {

    private List<PersistentTypeFactory> persistentTypeFactories;

    private PersistentTypeMap persistentTypeMap;

    public void setPersistentTypeFactories(List<PersistentTypeFactory> persistentTypeFactories) {
        this.persistentTypeFactories = persistentTypeFactories;
    }

    public void setPersistentTypeMap(PersistentTypeMap persistentTypeMap) {
        this.persistentTypeMap = persistentTypeMap;
    }

    public PersistentType create(String schema, Type type) {
        PersistentType persistentType = persistentTypeMap.get(type);
        if ( persistentType != null ) {
            return persistentType;
        }

        // When two delegates both accept a type, the one earlier in the list builds it.
        for ( PersistentTypeFactory persistentTypeFactory : persistentTypeFactories ) {
            if ( persistentTypeFactory.accepts(type)) {
                PersistentType pType = persistentTypeFactory.create(schema, type);
                persistentTypeMap.put(type, pType);
                return pType;
            }
        }

        // Reached only when the type was not cached and no delegate accepts it.
        throw new IllegalArgumentException("Unable to create PersistentType for type: " + type);
    }

    /**
     * Skips the cache and asks only the delegates, so it is true exactly when some delegate
     * accepts the type.
     */
    public boolean accepts(Type type) {
        for ( PersistentTypeFactory persistentTypeFactory : persistentTypeFactories ) {
            if ( persistentTypeFactory.accepts(type)) {
                return true;
            }
        }

        return false;
    }
}
