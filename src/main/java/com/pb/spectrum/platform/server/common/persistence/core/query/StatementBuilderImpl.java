package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Factory class to create instances of {@link Select} and {@link Delete}.
 */
public class StatementBuilderImpl extends StatementBuilder {

  private String schema;

  /**
   * Every statement built here gets this schema and a null table.
   */
  public StatementBuilderImpl(String schema) {
    this.schema = schema;
  }

  /**
   * Create a new select statement.
   *
   * @param entityClass The mapped Java type to query
   * @return A selectStatement statement
   */
  public Select select(Class entityClass) {
    return new SelectStatement(schema, null, entityClass);
  }

  /**
   * Create a new select statement to be used for aggregate select queries.
   *
   * @param entityClass The entity Class for the match
   * @return An aggregate selectStatement
   */
  public AggregateSelect selectAggregate(Class entityClass) {
    return new AggregateSelectStatement(schema, null, entityClass);
  }

  /**
   * Create a delete statement.
   *
   * @param entityClass The mapped Java type to query
   * @return A deleteStatement statement
   */
  public Delete delete(Class entityClass) {
    return new DeleteStatement(schema, null, entityClass);
  }

  public Update update(Class entityClass) {
    // Uses the same schema and a null table as the other builders.
    return new UpdateStatement(schema, null, entityClass);
  }
}
