/*
 * Contract for creating, checking and dropping storage for schemas and entity types, each type
 * named under a schema string.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

public interface SchemaGenerator {

    boolean schemaExists(String schema);

    void generateSchema(String schema);

    boolean typeExists(String schema, NodeEntityPersistentType nodeEntityPersistentType);

    /**
     * Implementations may skip types that already exist.
     */
    void generateType(String schema, NodeEntityPersistentType nodeEntityPersistentType);

    void dropType(String schema, NodeEntityPersistentType nodeEntityPersistentType);
}
