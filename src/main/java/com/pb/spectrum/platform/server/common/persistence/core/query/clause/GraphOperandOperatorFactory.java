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
import java.util.regex.Pattern;

public class GraphOperandOperatorFactory extends AbstractGraphOperatorFactory {
    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        Clause.OperandClause operandClause = (Clause.OperandClause) clause;
        if (operandClause.getLeftOperand() == null) {
            throw new UnsupportedOperationException("Operand clauses with null left side not supported");
        }
        if (operandClause.getRightOperand() == null) {
            throw new UnsupportedOperationException("Operand clauses with null right side not supported");
        }
        if (operandClause.getOp() == null) {
            throw new UnsupportedOperationException("Operand clauses with null operator not supported");
        }
        Operand fromOperand = convertOperand(operandClause.getLeftOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        Operand toOperand = convertOperand(operandClause.getRightOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        switch (operandClause.getOp()) {
            case "=":
                if (toOperand instanceof Operands.ValueOperand && ((Operands.ValueOperand) toOperand).getValue() == null) {
                    return Operators.isNull((Operands.FieldOperand) fromOperand);
                }
                return Operators.eq(fromOperand, toOperand);
            case "<>":
                if (toOperand instanceof Operands.ValueOperand && ((Operands.ValueOperand) toOperand).getValue() == null) {
                    return Operators.not(Operators.isNull((Operands.FieldOperand) fromOperand));
                }
                return Operators.neq(fromOperand, toOperand);
            case "<":
                return Operators.lt(fromOperand, toOperand);
            case "<=":
                return Operators.lte(fromOperand, toOperand);
            case ">":
                return Operators.gt(fromOperand, toOperand);
            case ">=":
                return Operators.gte(fromOperand, toOperand);
            case "=~":
                Operands.ValueOperand valueOperand = (Operands.ValueOperand) toOperand;
                Object value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Regex clause must contain string value: " + value);
                }
                String regex = (String) value;
                return Operators.regex(fromOperand, regex);
            case "LIKE":
                valueOperand = (Operands.ValueOperand) toOperand;
                value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Like clause must contain string value: " + value);
                }
                String like = (String) value;
                return Operators.regex(fromOperand, likeRegex(like));
            case "NOT LIKE":
                valueOperand = (Operands.ValueOperand) toOperand;
                value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Not like clause must contain string value: " + value);
                }
                like = (String) value;
                return Operators.not(Operators.regex(fromOperand, likeRegex(like)));
            case "IN":
                return Operators.in(fromOperand, toOperand);
            case "NOT IN":
                return Operators.not(Operators.in(fromOperand, toOperand));
            default:
                throw new IllegalArgumentException("Unsupported operand: " + operandClause.getOp());
        }
    }

    /** the regular expression of a LIKE pattern: "%" any characters, "_" any one, the others themselves */
    private static String likeRegex(String like) {
        return Pattern.quote(like).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
    }
}
