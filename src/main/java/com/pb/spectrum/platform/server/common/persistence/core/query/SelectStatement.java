/*
 * Holds the parts of a select beyond the filter: result limit, skip count, projected field names
 * and sort order, with orderBy returning the statement for chaining.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * A select statement.
 */
public class SelectStatement extends FilterableStatement implements Select {

  /**
   * Read once from a system property when the class loads, defaulting to Integer.MAX_VALUE - 1; a
   * non-numeric property makes Integer.valueOf throw and fails class initialization.
   */
  public static int MAX_RESULT_LIMIT = Integer.valueOf(System
      .getProperty("spectrum.datasource.platform.maxResultLimit", String.valueOf(Integer.MAX_VALUE - 1)));

  private int maxResults = MAX_RESULT_LIMIT;

  private int skipResults = 0;

  private List<String> fields;

  private List<OrderBy> orderBy = new ArrayList<>();

  SelectStatement(String schema, String table, Class entityClass) {
    super(schema, table, entityClass);
    this.fields = new ArrayList<>();
  }

  public List<String> getFields() {
    return fields;
  }

  public void setMaxResults(int maxResults) {
    // Out-of-range values fall back to the cap rather than failing; for example, 0 or -5 both mean
    // MAX_RESULT_LIMIT.
    if (maxResults < 1 || maxResults > MAX_RESULT_LIMIT) {
        this.maxResults = MAX_RESULT_LIMIT;
    } else {
        this.maxResults = maxResults;
    }
  }

  int getMaxResults() {
    return this.maxResults;
  }

  public void setSkipResults(int skipResults) {
    if (skipResults < 0) {
      throw new IllegalStateException("Invalid skip results value: " + skipResults);
    }
    this.skipResults = skipResults;
  }

  int getSkipResults() {
    return this.skipResults;
  }

  @Override
  public Select orderBy(String fieldName) {
    return orderBy(fieldName, true);
  }

  public Select orderBy(String fieldName, boolean ascending) {
    // Sort keys are kept in call order, and the one-argument orderBy sorts ascending.
    orderBy.add(new OrderBy(fieldName, ascending));
    return this;
  }

  public List<OrderBy> getOrderBy() {
    return orderBy;
  }

  @Override
  public String toString() {
    return "Select [schema="
        + this.getSchema()
        + ", class="
        + this.getEntityClass()
        + ", where="
        + this.getWhereClause()
        + ", params="
        + this.getParameters()
        + "]";
  }
}
