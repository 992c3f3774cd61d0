/*
 * Caches the PersistentType built for each reflected Type in a ConcurrentHashMap, so lookups and
 * stores may run from several threads; get returns null for a type never stored.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentTypeMap {

    private Map<Type, PersistentType> persistentTypeMap = new ConcurrentHashMap<Type, PersistentType>();

    public PersistentType get(Type type) {
        return persistentTypeMap.get(type);
    }

    public void put(Type type, PersistentType persistentType) {
        persistentTypeMap.put(type, persistentType);
    }
}
