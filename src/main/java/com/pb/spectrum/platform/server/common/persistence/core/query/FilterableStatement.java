/*
 * Adds a single where clause and positional bind parameters to a statement. where stores the
 * clause and adds its bind-marker count to a running total. addParameter accepts non-null values
 * only while fewer parameters than markers have been bound, so where must come before any
 * parameters. Subclasses can raise the total through incrementBindMarkers.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Filterable;

import java.util.ArrayList;
import java.util.List;

abstract class FilterableStatement extends BaseStatement implements Filterable {

    private List<Object> parameters = new ArrayList<Object>();

    /**
     * Total number of bind markers across the clause and any markers subclasses add; addParameter
     * uses it as the ceiling.
     */
    private int bindMarkerCount = 0;

    private Clause whereClause;

    FilterableStatement(String schema, String table, Class<?> entityClass) {
        super(schema, table, entityClass);
    }

    public Filterable where(Clause clause) {
        // A second call fails even with the same clause, so a statement's filter cannot be
        // replaced once set.
        if (whereClause != null) {
            throw new IllegalStateException("Can only add one where clause to this statement");
        }
        this.whereClause = clause;
        incrementBindMarkers(whereClause.getBindMarkerCount());
        return this;
    }

    public FilterableStatement addParameter(Object param) {
        if ( param == null ) {
            throw new IllegalArgumentException("Cannot bind null value");
        }
        else if ( parameters.size() >= bindMarkerCount ) {
            throw new IllegalStateException("Attempt to add parameter number " + (parameters.size()+1) +
                    " to statement that has "+bindMarkerCount+" bind markers");
        }
        else {
            parameters.add(param);
        }

        return this;
    }

    /**
     * Empties the bound values but keeps the clause and the marker count, so the same statement
     * can be bound again with new values.
     */
    public void clearParameters() {
        if ( parameters != null ) {
            parameters.clear();
        }
    }

    public List<Object> getParameters() {
        return parameters;
    }

    void incrementBindMarkers(int count) {
        bindMarkerCount += count;
    }

    public Clause getWhereClause() {
        return whereClause;
    }
}
