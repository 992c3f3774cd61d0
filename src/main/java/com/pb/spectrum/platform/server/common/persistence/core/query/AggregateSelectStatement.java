/*
 * Collects aggregation requests on top of a SelectStatement. Each builder call appends an
 * Aggregation holding a result name, a function keyword and a field, kept in call order, and
 * returns this so calls can be chained. groupBy holds a single field; a later call replaces an
 * earlier one, and null means no grouping. The statement text is not built here: getAggregations
 * and getGroupBy expose the collected parts to code in the same package.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.AggregateSelect;

import java.util.ArrayList;
import java.util.List;

public class AggregateSelectStatement extends SelectStatement implements AggregateSelect {

    /**
     * Function keywords stored in each Aggregation's function slot; each builder method below uses
     * one of them.
     */
    private static final String AGGREGATE_MIN = "min";
    private static final String AGGREGATE_MAX = "max";
    private static final String AGGREGATE_SUM = "sum";
    private static final String AGGREGATE_AVG = "avg";
    private static final String AGGREGATE_COUNT = "count";
    private static final String AGGREGATE_DISTINCT = "distinct";

    /**
     * Appended in call order and never deduplicated, so calling sum twice with the same arguments
     * records two entries.
     */
    private List<Aggregation> aggregations = new ArrayList<>();
    private String groupBy = null;

    /**
     * One requested aggregate: the label the result is returned under, the function keyword, and
     * the field it applies to.
     */
    static class Aggregation {

        private String name;
        private String function;
        private String field;

        Aggregation(String name, String function, String field) {
            this.name = name;
            this.function = function;
            this.field = field;
        }

        public String getName() {
            return name;
        }

        public String getFunction() {
            return function;
        }

        public String getField() {
            return field;
        }
    }

    AggregateSelectStatement(String schema, String table, Class entityClass) {
        super(schema, table, entityClass);
    }

    @Override
    public AggregateSelect min(String name, String field) {
        Aggregation aggregation = new Aggregation(name, AGGREGATE_MIN, field);
        aggregations.add(aggregation);
        return this;
    }

    @Override
    public AggregateSelect max(String name, String field) {
        Aggregation aggregation = new Aggregation(name, AGGREGATE_MAX, field);
        aggregations.add(aggregation);
        return this;
    }

    @Override
    public AggregateSelect sum(String name, String field) {
        Aggregation aggregation = new Aggregation(name, AGGREGATE_SUM, field);
        aggregations.add(aggregation);
        return this;
    }

    @Override
    public AggregateSelect avg(String name, String field) {
        Aggregation aggregation = new Aggregation(name, AGGREGATE_AVG, field);
        aggregations.add(aggregation);
        return this;
    }

    @Override
    public AggregateSelect count(String name) {
        // count takes no field and records "*", so count("total") stores name "total", function
        // "count", field "*".
        Aggregation aggregation = new Aggregation(name, AGGREGATE_COUNT, "*");
        aggregations.add(aggregation);
        return this;
    }

    @Override
    public AggregateSelect distinct(String name, String field) {
        Aggregation aggregation = new Aggregation(name, AGGREGATE_DISTINCT, field);
        aggregations.add(aggregation);
        return this;
    }

    /**
     * Returns the live list, so entries added to it later also change this statement.
     */
    List<Aggregation> getAggregations() {
        return aggregations;
    }

    @Override
    public AggregateSelect groupBy(String field) {
        // Only one grouping field is kept: groupBy("a") followed by groupBy("b") leaves "b".
        this.groupBy = field;
        return this;
    }

    public String getGroupBy() {
        return groupBy;
    }
}
