/*
 * Converts operands of the persistence query API into graph query operands for operator factories.
 * convertOperand dispatches on the operand kind. Arithmetic operators convert their operands first
 * and combine them, values are normalized and may consume a bound parameter, fields resolve to an
 * alias and column, and trim wraps its converted inner operand. parameterNames and parameterValues
 * are shared across one conversion: the size of parameterNames is the index of the next bound
 * value to take, so operands must be converted in the order their bind markers were added. Fields
 * reached through a relationship also record that relationship in the given set.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.graph.query.Operand;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.FieldOperand;
import com.pb.spectrum.api.persistence.query.Filterable;
import com.pb.spectrum.api.persistence.query.Operator;
import com.pb.spectrum.api.persistence.query.TrimOperand;
import com.pb.spectrum.api.persistence.query.ValueOperand;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.GraphBigDecimalTypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphConstants;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractGraphOperatorFactory implements GraphOperatorFactory {

  /**
   * Shared by all instances and called with null for the marshaller's other two arguments.
   */
  private static GraphBigDecimalTypeMarshaller bigDecimalTypeMarshaller = new GraphBigDecimalTypeMarshaller();

  /**
   * Resolves the type on the far side of a relationship field, unwrapping a collection to its
   * element type; a result that is not a SchemaPersistentType fails with ClassCastException.
   */
  private SchemaPersistentType handleRelationshipMatch(PersistentField relationshipField) {
    PersistentType persistentType = relationshipField.getPersistentType();
    if (persistentType.isCollectionType()) {
      persistentType = ((CollectionPersistentType) persistentType).getValueType();
    }
    return (SchemaPersistentType) persistentType;
  }

  private void addRelationship(
      SchemaPersistentType fromEntityType,
      SchemaPersistentType toEntityType,
      String relationship,
      Relationship.Direction direction,
      Set<GraphRelationship> relationships) {
    relationships.add(
        new GraphRelationship(
            GraphUtil.createLabel(fromEntityType),
            relationship,
            GraphUtil.createLabel(toEntityType),
            direction));
  }

  Operand convertOperand(
      com.pb.spectrum.api.persistence.query.Operand operand,
      NodeEntityPersistentType entityType,
      List<String> parameterNames,
      List<Object> parameterValues,
      Set<GraphRelationship> relationships,
      AliasFactory aliasFactory) {

    if (operand instanceof Operator) {
      return convertOperand(
          entityType,
          (com.pb.spectrum.api.persistence.query.Operator) operand,
          parameterNames,
          parameterValues,
          relationships,
          aliasFactory);
    } else if (operand instanceof ValueOperand) {
      return convertOperand((ValueOperand) operand, parameterNames, parameterValues);
    } else if (operand instanceof FieldOperand) {
      return convertOperand((FieldOperand) operand, entityType, relationships, aliasFactory);
    } else if (operand instanceof TrimOperand) {
      return convertOperand(
          (TrimOperand) operand,
          entityType,
          aliasFactory,
          parameterNames,
          parameterValues,
          relationships);
    }
    // Reached for any operand that is none of the four supported kinds, including null.
    throw new PersistenceException("Unsupported operand type: " + operand);
  }

  private Operand convertOperand(
      NodeEntityPersistentType entityType,
      com.pb.spectrum.api.persistence.query.Operator operator,
      List<String> parameterNames,
      List<Object> parameterValues,
      Set<GraphRelationship> relationships,
      AliasFactory aliasFactory) {
    // Operands are converted in list order, so bind markers inside them consume parameter values
    // left to right, depth first.
    List<Operand> operands =
        operator
            .getOperands()
            .stream()
            .map(
                operand ->
                    convertOperand(
                        operand, entityType, parameterNames, parameterValues,
                        relationships, aliasFactory))
            .collect(Collectors.toList());
    switch (operator.getType()) {
      case ADD:
        return Operands.add(operands.toArray(new Operand[operands.size()]));
      case SUBTRACT:
        return Operands.subtract(operands.toArray(new Operand[operands.size()]));
      case MULTIPLY:
        return Operands.multiply(operands.toArray(new Operand[operands.size()]));
      case DIVIDE:
        return Operands.divide(operands.toArray(new Operand[operands.size()]));
    }
    // Any operator type other than the four arithmetic ones ends up here.
    throw new IllegalArgumentException("Unsupported operator: " + operator.getType());
  }

  private Operand convertOperand(
      ValueOperand operand, List<String> parameterNames, List<Object> parameterValues) {
    Object value = operand.getValue();
    if (value instanceof Clause.ValueClause) {
      value = ((Clause.ValueClause) value).getValue();
    }
    // A null value becomes a null literal without touching either parameter list.
    if (value == null) {
      return Operands.value(null);
    }
    if (!value.getClass().isArray()) {
      value = convertValue(value);
      // After conversion, a marker is detected by identity and replaced by the value at index
      // parameterNames.size(). For example, with no names yet it takes parameterValues index 0 and
      // registers PARAM followed by 0.
      if (value == Filterable.BIND_MARKER) {
        value = convertValue(parameterValues.get(parameterNames.size()));
        String name = GraphConstants.PARAM + parameterNames.size();
        parameterNames.add(name);
      }
      // The converted value is appended to parameterValues whether or not it came from a marker.
      parameterValues.add(value);
      return Operands.value(value);
    } else {
      // Array elements are converted one by one but are never checked for bind markers, and
      // nothing is added to the parameter lists.
      Object[] valueArray = convertValues((Object[]) value);
      return Operands.values(valueArray);
    }
  }

  private Operand convertOperand(
      FieldOperand operand,
      NodeEntityPersistentType entityType,
      Set<GraphRelationship> relationships,
      AliasFactory aliasFactory) {
    String operandFieldName = operand.getName();
    PersistentField entityField = entityType.getPersistentField(operandFieldName);
    // index stays -1 when the full name matches a field directly; otherwise it marks the first
    // dot, so address.city gives index 7 and looks up address.
    int index = -1;
    if (entityField == null) {
      index = operandFieldName.indexOf(".");
      String fieldName = index < 0 ? operandFieldName : operandFieldName.substring(0, index);
      entityField = entityType.getPersistentField(fieldName);
    }
    if (entityField == null) {
      throw new PersistenceException("Unable to find field: "
          + entityType.getTypeName() + "." + operand.getName());
    }
    if (GraphUtil.isRelationship(entityField)) {
      // A relationship named without a sub field is addressed as a column on the entity's own
      // alias.
      if (!operand.getName().contains(".")) {
        String fromEntity = GraphUtil.createLabel(entityType);
        String alias = aliasFactory.get(fromEntity);
        return Operands.field(alias, entityField.getColumnName());
      }
      SchemaPersistentType relatedEntityType = handleRelationshipMatch(entityField);
      RelationshipField relationshipField = (RelationshipField) entityField;
      // When the full name matched directly, index is -1 and the whole name is used as the sub
      // field.
      String subFieldName =
          operandFieldName.substring(index + 1, operandFieldName.length());
      String fieldName = relatedEntityType.getColumnName(subFieldName);
      String fromEntity = GraphUtil.createLabel(entityType);
      String relationshipType = relationshipField.getColumnName();
      String toEntity = GraphUtil.createLabel(relatedEntityType);
      String relationship = GraphUtil.createRelationship(fromEntity, relationshipType, toEntity);
      // The alias is keyed by the entity label, relationship type and related label combined, and
      // the relationship is added to the shared set together with its direction.
      String alias = aliasFactory.get(relationship);
      Relationship.Direction direction =
          relationshipField.isOutgoing()
              ? Relationship.Direction.OUTGOING
              : Relationship.Direction.INCOMING;
      addRelationship(
          entityType,
          relatedEntityType,
          entityField.getColumnName(),
          direction,
          relationships);
      return Operands.field(alias, fieldName);
    } else {
      // Plain fields are addressed as the column on the alias for the entity's own label.
      String entityName = GraphUtil.createLabel(entityType);
      String alias = aliasFactory.get(entityName);
      String columnName = entityField.getColumnName();
      return Operands.field(alias, columnName);
    }
  }

  private Operand convertOperand(
      TrimOperand operand,
      NodeEntityPersistentType entityType,
      AliasFactory aliasFactory,
      List<String> parameterNames,
      List<Object> parameterValues,
      Set<GraphRelationship> relationships) {
    com.pb.spectrum.api.persistence.query.Operand subOperand = operand.getOperand();
    Operand graphOperand =
        convertOperand(subOperand, entityType, parameterNames, parameterValues,
            relationships, aliasFactory);
    return Operands.trim(graphOperand);
  }

  /**
   * Used by subclasses for raw clause values. A marker is detected with equals and replaced by the
   * next bound value, but unlike value operands the result is not appended to parameterValues.
   */
  protected Object getValue(
      Object value, List<String> parameterNames, List<Object> parameterValues) {
    if (Filterable.BIND_MARKER.equals(value)) {
      value = parameterValues.get(parameterNames.size());
      String parameterName = GraphConstants.PARAM + parameterNames.size();
      parameterNames.add(parameterName);
    }
    return convertValue(value);
  }

  private Object[] convertValues(Object[] values) {
    Object[] newValues = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      newValues[i] = convertValue(values[i]);
    }
    return newValues;
  }

  Object convertValue(Object value) {
    if (value == null) {
      return null;
    }
    // Dates become epoch milliseconds, BigDecimals go through the graph marshaller, and enums
    // become their toString text. A ValueOperand is unwrapped one level, and the inner value is
    // not converted.
    if (value instanceof Date) {
      return ((Date) value).getTime();
    } else if (value instanceof BigDecimal) {
      value = bigDecimalTypeMarshaller.marshal((BigDecimal) value, null, null);
    } else if (value instanceof Enum) {
      return value.toString();
    } else if (value instanceof ValueOperand) {
      value = (((ValueOperand) value)).getValue();
    }
    return value;
  }

}
