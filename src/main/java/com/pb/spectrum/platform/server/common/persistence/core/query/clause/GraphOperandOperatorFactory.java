/*
 * Maps a binary operand clause (comparison, regex, LIKE, IN) onto the matching graph operator.
 * Both sides are converted by the base class's operand conversion, which gets the parameter lists,
 * relationship set and alias factory of the rest of the query. The op string then selects the
 * operator. Comparisons against a null value become null checks, and LIKE patterns are rewritten
 * as regular expressions.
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
import java.util.regex.Pattern;

public class GraphOperandOperatorFactory extends AbstractGraphOperatorFactory {
    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        Clause.OperandClause operandClause = (Clause.OperandClause) clause;
        // All three parts are checked first, so a missing part is reported before any conversion
        // work.
        if (operandClause.getLeftOperand() == null) {
            throw new UnsupportedOperationException("Operand clauses with null left side not supported");
        }
        if (operandClause.getRightOperand() == null) {
            throw new UnsupportedOperationException("Operand clauses with null right side not supported");
        }
        if (operandClause.getOp() == null) {
            throw new UnsupportedOperationException("Operand clauses with null operator not supported");
        }
        Operand leftOperand = convertOperand(operandClause.getLeftOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        Operand rightOperand = convertOperand(operandClause.getRightOperand(), entityType, parameterNames, parameterValues, relationships, aliasFactory);
        switch (operandClause.getOp()) {
            case "=":
                // Equality against a null value becomes an isNull test on the left side, which
                // must then have converted to a field operand, or the cast fails.
                if (rightOperand instanceof Operands.ValueOperand && ((Operands.ValueOperand) rightOperand).getValue() == null) {
                    return Operators.isNull((Operands.FieldOperand) leftOperand);
                }
                return Operators.eq(leftOperand, rightOperand);
            case "<>":
                // Inequality against null becomes NOT isNull in the same way, so the clause
                // matches fields that do have a value.
                if (rightOperand instanceof Operands.ValueOperand && ((Operands.ValueOperand) rightOperand).getValue() == null) {
                    return Operators.not(Operators.isNull((Operands.FieldOperand) leftOperand));
                }
                return Operators.neq(leftOperand, rightOperand);
            case "<":
                return Operators.lt(leftOperand, rightOperand);
            case "<=":
                return Operators.lte(leftOperand, rightOperand);
            case ">":
                return Operators.gt(leftOperand, rightOperand);
            case ">=":
                return Operators.gte(leftOperand, rightOperand);
            case "=~":
                // Regex, LIKE and NOT LIKE need the right side to be a value operand holding a
                // String. Any other operand fails the cast, and a non-string value, including
                // null, is rejected below.
                Operands.ValueOperand valueOperand = (Operands.ValueOperand) rightOperand;
                Object value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Regex clause must contain string value: " + value);
                }
                String regex = (String) value;
                return Operators.regex(leftOperand, regex);
            case "LIKE":
                valueOperand = (Operands.ValueOperand) rightOperand;
                value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Like clause must contain string value: " + value);
                }
                String like = (String) value;
                // For example, LIKE "ab%" becomes the regex "\Qab\E.*\Q\E", which matches any text
                // starting with "ab".
                return Operators.regex(leftOperand, likeRegex(like));
            case "NOT LIKE":
                valueOperand = (Operands.ValueOperand) rightOperand;
                value = valueOperand.getValue();
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Not like clause must contain string value: " + value);
                }
                like = (String) value;
                return Operators.not(Operators.regex(leftOperand, likeRegex(like)));
            case "IN":
                // IN passes the operands in their given order, so the left is tested as a member
                // of the right; NOT IN negates that same test.
                return Operators.in(leftOperand, rightOperand);
            case "NOT IN":
                return Operators.not(Operators.in(leftOperand, rightOperand));
            default:
                // Any other op ends here, including lower-case spellings, because the match is
                // case-sensitive.
                throw new IllegalArgumentException("Unsupported operand: " + operandClause.getOp());
        }
    }

    /** the regular expression of a LIKE pattern: "%" any characters, "_" any one, the others themselves */
    private static String likeRegex(String like) {
        // Quoting first makes every character literal. Each wildcard then closes the quoted run,
        // inserts its regex piece and reopens quoting, so "a_c" gives "\Qa\E.\Qc\E". Regex symbols
        // such as a dot stay literal.
        return Pattern.quote(like).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
    }
}
