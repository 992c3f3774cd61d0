/*
 * Caches one EntityMapper per entity class and creates it through the injected factory the first
 * time that class is requested. The factory must be set before the first getEntityMapper call. The
 * schema argument reaches the factory only when a class is first seen. Later calls for the same
 * class return the cached mapper whatever schema they pass.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.impl;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMapperManagerImpl implements EntityMapperManager {

    /**
     * ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent first requests for one
     * class create the mapper only once.
     */
    private Map<Class<?>, EntityMapper> entityMappers = new ConcurrentHashMap<>();
    private EntityMapperFactory entityMapperFactory;

    public void setEntityMapperFactory(EntityMapperFactory entityMapperFactory) {
        this.entityMapperFactory = entityMapperFactory;
    }

    @Override
    public EntityMapper getEntityMapper(String schema, Class<?> entityClass) throws PersistenceException {
        if (entityClass == null)
            throw new PersistenceException("entity cannot be null");

        return entityMappers.computeIfAbsent(entityClass, k -> entityMapperFactory.createEntityMapper(schema, entityClass));
    }

    @Override
    public void clear() {

    }
}
