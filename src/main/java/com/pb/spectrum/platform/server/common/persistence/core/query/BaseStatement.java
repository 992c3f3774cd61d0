/*
 * Holds what every query statement shares: the entity class, the schema and the table name, all
 * fixed at construction. Only classes annotated with @NodeEntity are accepted; any other class
 * causes an IllegalArgumentException before any field is set.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.query.Statement;

abstract class BaseStatement implements Statement {

    private Class<?> entityClass;

    private String schema;

    private String tablename;

    BaseStatement(String schema, String table, Class<?> entityClass) {
        NodeEntity nodeEntityAnnotation = entityClass.getAnnotation(NodeEntity.class);
        if ( nodeEntityAnnotation == null ) {
            throw new IllegalArgumentException("Can only do queries on classes annotated with " +
                    NodeEntity.class.getName() +" annotation");
        }

        this.schema = schema;
        this.entityClass = entityClass;

        // A given table name overrides the entity's annotated name
        this.tablename = table != null ? table : nodeEntityAnnotation.name();
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return tablename;
    }

    public Class getEntityClass() {
        return entityClass;
    }
}
