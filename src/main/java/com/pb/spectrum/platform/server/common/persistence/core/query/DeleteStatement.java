/*
 * A filterable delete statement that carries a cap on the number of results it may affect.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.Delete;

public class DeleteStatement extends FilterableStatement implements Delete {

    /**
     * Read once at class load from a system property, with a default of Integer.MAX_VALUE - 1. A
     * non-numeric value makes Integer.valueOf throw during class initialization.
     */
    static int MAX_RESULT_LIMIT = Integer.valueOf(System.getProperty("spectrum.datasource.platform.maxResultLimit", String.valueOf(Integer.MAX_VALUE - 1)));

    private int maxResults = MAX_RESULT_LIMIT;

    DeleteStatement(String schema, String table, Class entityClass) {
        super(schema, table, entityClass);
    }

    /**
     * Out-of-range values are replaced rather than rejected. With the default limit,
     * setMaxResults(0) or setMaxResults(-5) gives MAX_RESULT_LIMIT, while setMaxResults(100) keeps
     * 100.
     */
    public void setMaxResults( int maxResults ) {
        if ( ( maxResults < 1 ) || ( maxResults > MAX_RESULT_LIMIT ) ) {
            this.maxResults = DeleteStatement.MAX_RESULT_LIMIT;
        }
        else {
            this.maxResults = maxResults;
        }
    }

    public int getMaxResults() {
        return maxResults;
    }

    public String toString() {
        return "Delete [schema=" + getSchema() + ", class="+ getEntityClass() +", where="+getWhereClause() + "]";
    }
}
