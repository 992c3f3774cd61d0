/*
 * Contract for setting up schemas, registering or unregistering entity classes, listing graph
 * schemas, and loading seed data per entity class.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.api.persistence.GraphSchema;

import java.util.List;
import java.util.Set;

public interface SchemaManager {

    void generateSchema(String schema);

    boolean entityExists(String schema, Class<?> entityClass);

    void registerEntity(String schema, Class<?> entityClass);

    void unregisterEntity(String schema, Class<?> entityClass);

    Set<GraphSchema> listGraphSchemas();

    List loadSeedData(Class<?> entityClass);
}
