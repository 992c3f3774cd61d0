/*
 * Holds one field name and its direction for ordering a select. The class and its members are
 * package-private, so only this query package can create or read it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

/**
 * An order by field of a select statement.
 */
class OrderBy {

    private String fieldName;

    private boolean ascending;

    OrderBy(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    String getFieldName() {
        return fieldName;
    }

    boolean isAscending() {
        return ascending;
    }
}
