/*
 * Base for persistent types bound to a schema. It holds the schema, a type name and the names of
 * its subtypes, reports isSchemaType true, and leaves the mapping from field name to column name
 * to each subclass.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.util.List;

public abstract class SchemaPersistentType extends PersistentType {

    private String schema;
    private String typeName;
    /**
     * Stored as the reference passed in, so changes the caller makes to that list show up through
     * getSubTypeNames.
     */
    private List<String> subTypeNames;

    public SchemaPersistentType(String schema, String typeName, List<String> subTypeNames, Class<?> type) {
        super(type);

        this.schema = schema;
        this.typeName = typeName;
        this.subTypeNames = subTypeNames;
    }

    @Override
    public boolean isSchemaType() {
        return true;
    }

    public String getSchema() {
        return schema;
    }

    public List<String> getSubTypeNames() {
        return subTypeNames;
    }

    public String getTypeName() {
        return typeName;
    }

    public abstract String getColumnName(String fieldName);
}
