/*
 * Collects the changes of an update statement in three separate lists, set, increment and add,
 * each kept in call order. Every builder call records one value operation and advances the
 * statement's bind marker count by the number that operation reports. It then returns the
 * statement for chaining.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.Operation;
import com.pb.spectrum.api.persistence.Update;

import java.util.ArrayList;
import java.util.List;

public class UpdateStatement extends FilterableStatement implements Update {

  private List<Operation> setOperations = new ArrayList<>();
  private List<Operation> incrementOperations = new ArrayList<>();
  private List<Operation> addOperations = new ArrayList<>();

  UpdateStatement(String schema, String table, Class<?> entityClass) {
    super(schema, table, entityClass);
  }

  public Update set(String name, Object value) {
    Operation.ValueOperation set = new Operation.ValueOperation(name, value);
    this.setOperations.add(set);
    incrementBindMarkers(set.getBindMarkerCount());
    return this;
  }

  /**
   * The value is typed as Number here but is stored as the same ValueOperation kind as set and
   * add; only the list it lands in tells them apart.
   */
  public Update increment(String name, Number value) {
    Operation.ValueOperation increment = new Operation.ValueOperation(name, value);
    this.incrementOperations.add(increment);
    incrementBindMarkers(increment.getBindMarkerCount());
    return this;
  }

  public Update add(String name, Object value) {
    Operation.ValueOperation appender = new Operation.ValueOperation(name, value);
    this.addOperations.add(appender);
    incrementBindMarkers(appender.getBindMarkerCount());
    return this;
  }

  /**
   * These getters hand out the live lists, so callers see later additions and can change the lists
   * themselves.
   */
  List<Operation> getSetOperations() {
    return setOperations;
  }

  List<Operation> getIncrementOperations() {
    return incrementOperations;
  }

  List<Operation> getAddOperations() {
    return addOperations;
  }

  @Override
  public String toString() {
    return "Update [schema="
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
