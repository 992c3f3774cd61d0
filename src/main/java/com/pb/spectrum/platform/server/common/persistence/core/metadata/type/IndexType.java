/*
 * Describes one index to build on a table: the table name, the persistent fields it covers kept in
 * the order given, and whether the indexed values must be unique.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.List;

public class IndexType {
    private String tableName;
    private List<PersistentField> persistentFields;
    private boolean unique;

    /**
     * Leaves the table name and field list null and unique false.
     */
    public IndexType() {
    }

    public IndexType(String tableName, List<PersistentField> persistentFields, boolean unique) {
        this.tableName = tableName;
        // The list is stored as passed in, not copied.
        this.persistentFields = persistentFields;
        this.unique = unique;
    }

    public String getTableName() {
        return tableName;
    }

    public List<PersistentField> getFields() {
        return persistentFields;
    }

    public boolean isUnique() {
        return unique;
    }
}
