/*
 * Converts a nested clause, which compares a left operand against either a value or a second
 * operand, into a membership or text-containment operator. The left side, and for operand clauses
 * the right side too, go through the base class's operand conversion with the shared parameter
 * lists, relationship set and alias factory. A value clause instead resolves its value through
 * getValue with the parameter lists. The op then decides which side is looked for in which.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.query.Operand;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.FieldOperand;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.List;
import java.util.Set;

public class GraphNestedOperatorFactory extends AbstractGraphOperatorFactory {
    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        Clause.NestedClause nestedClause = (Clause.NestedClause) clause;
        Operand leftOperand = convertOperand(nestedClause.getLeftOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        // Never null after the branches below, because the only path that leaves it unset throws.
        Operand rightOperand = null;
        Clause valueClause = nestedClause.getClause();
        if (valueClause instanceof Clause.ValueClause) {
            // The inner value goes through the base class's getValue with the parameter lists
            // before being wrapped as a value operand.
            Object value = getValue(((Clause.ValueClause) nestedClause.getClause()).getValue(), parameterNames, parameterValues);
            rightOperand = Operands.value(value);
        } else if (valueClause instanceof Clause.OperandClause) {
            Clause.OperandClause operandClause = (Clause.OperandClause) valueClause;
            com.pb.spectrum.api.persistence.query.Operand operand = operandClause.getLeftOperand();
            // The operand clause's left operand must be a field operand, while its right operand
            // is the one converted into the right side of the test.
            if (!(operand instanceof FieldOperand)) {
                throw new IllegalArgumentException("Unsupported operand type for nested clauses: " + operand.getClass());
            }
            rightOperand = convertOperand(operandClause.getRightOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        } else {
            throw new PersistenceException("Unsupported nested clause: " + valueClause);
        }
        Operator operator;
        // CONTAINS swaps the operands so the test reads right IN left, meaning the given value
        // must be a member of the left operand; CONTAINS TEXT keeps the order and tests whether
        // the left operand's text contains the right.
        switch (nestedClause.getOp()) {
            case "CONTAINS":
                operator = Operators.in(rightOperand, leftOperand);
                break;
            case "CONTAINS TEXT":
                operator = Operators.contains(leftOperand, rightOperand);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported operator type: " + nestedClause.getOp());
        }
        return nestedClause.isNot() ? Operators.not(operator) : operator;
    }
}
