/*
 * Turns a between clause into a conjunction of greater-or-equal and less-or-equal comparisons on
 * the same converted left side, with both bounds inclusive.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.graph.query.Operand;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.List;
import java.util.Set;

public class GraphBetweenOperatorFactory extends AbstractGraphOperatorFactory implements
    GraphOperatorFactory {

  @Override
  public Operator create(
      NodeEntityPersistentType entityType,
      Clause clause,
      List<String> parameterNames,
      List<Object> parameterValues,
      Set<GraphRelationship> relationships,
      AliasFactory aliasFactory) {
    // Any clause that is not a BetweenClause fails this cast with ClassCastException.
    Clause.BetweenClause betweenClause = (Clause.BetweenClause) clause;
    Operand leftSide =
        convertOperand(
            betweenClause.getLeftSide(),
            entityType,
            parameterNames,
            parameterValues,
            relationships,
            aliasFactory);
    // The from value is read before the to value, so bind markers map in that order: with a field
    // on the left, no names yet and values 10 and 20, the result is left >= 10 and left <= 20.
    Object value = getValue(betweenClause.getFromValue(), parameterNames, parameterValues);
    Operator fromStatement = Operators.gte(leftSide, Operands.value(value));
    value = getValue(betweenClause.getToValue(), parameterNames, parameterValues);
    Operator toStatement = Operators.lte(leftSide, Operands.value(value));
    return Operators.and(new Operator[] {fromStatement, toStatement});
  }

}
