/*
 * Builds a relationship-existence test for an exists clause. The clause names a field of the
 * entity, and the resulting operator checks whether the entity's node has a relationship named by
 * that field's column name, negated when the clause says NOT.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.FieldOperand;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.List;
import java.util.Set;

public class GraphExistsOperatorFactory extends AbstractGraphOperatorFactory {
    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        Clause.ExistsClause existsClause = (Clause.ExistsClause) clause;
        // Only a field operand is accepted on the left, and any other operand type fails this
        // cast; an unknown field is reported with its type, as in "Order.items".
        FieldOperand fieldOperand = (FieldOperand) existsClause.getLeftOperand();
        PersistentField persistentField = entityType.getPersistentField(fieldOperand.getName());
        if (persistentField == null) {
            throw new PersistenceException("Unable to find field: " + entityType.getTypeName() + "." + fieldOperand.getName());
        }
        // The node is addressed by the alias the alias factory gives for the entity's label, not
        // by the field; the parameter lists and relationship set are not used here.
        String schemaEntity = GraphUtil.createLabel(entityType);
        String alias = aliasFactory.get(schemaEntity);
        String fieldName = persistentField.getColumnName();
        Operator operator = Operators.hasRelationship(Operands.alias(alias), fieldName);
        // With isNot the test is negated, so the clause matches nodes that lack the relationship.
        return existsClause.isNot() ? Operators.not(operator) : operator;
    }
}
