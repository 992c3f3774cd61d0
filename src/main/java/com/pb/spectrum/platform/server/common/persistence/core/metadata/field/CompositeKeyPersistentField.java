/*
 * Describes a key made of several persisted fields by holding the component field list and
 * answering every key question (names, columns, values, lookups) by walking that list in its
 * stored order. Values come from a two-step read: the inherited getValues first pulls the key
 * object out of the entity, then getKeyValues reads each component from that key object.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

public class CompositeKeyPersistentField extends KeyPersistentField {

  /**
   * Component fields in key order; every list-returning method keeps this order, so the i-th value
   * from getKeyValues lines up with the i-th entry of getColumnNames and getFieldNames.
   */
  private List<PersistentField> persistentFields;

  public CompositeKeyPersistentField(
      String fieldName,
      String columnName,
      boolean encrypted,
      Field field,
      PersistentType persistentType,
      FieldConverter<Object, Object> fieldConverter,
      List<PersistentField> persistentFields) {
    super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
    this.persistentFields = persistentFields;
  }

  public List<PersistentField> getPersistentFields() {
    return persistentFields;
  }

  @Override
  public boolean isComposite() {
    return true;
  }
  
  /**
   * Linear search by exact field name; when no component matches it returns null rather than
   * throwing, unlike getColumnName below.
   */
  @Override
  public PersistentField findField(String fieldName) {
    for (PersistentField field : persistentFields) {
      if (field.getFieldName().equals(fieldName)) {
        return field;
      }
    }
    return null;
  }

  @Override
  public List<Object> getKeyValues(Object key) {
    // A null key gives null rather than an empty list or a list of nulls.
    if (key == null) {
      return null;
    }
    // Each component field reads its value from the key object, not from the owning entity; e.g. a
    // key whose components hold id=7 and region="EU" gives [7, "EU"].
    return persistentFields.stream()
        .map(field -> field.get(key))
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getColumnNames() {
    return persistentFields.stream()
        .map(PersistentField::getColumnName)
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getFieldNames() {
    return persistentFields.stream()
        .map(PersistentField::getFieldName)
        .collect(Collectors.toList());
  }

  @Override
  public String getColumnName(String fieldName) {
    // Unlike findField, a null or unknown name is an error here: null fails at once, and an
    // unmatched name falls through to the exception at the end.
    if (fieldName == null) {
      throw new PersistenceException("fieldName cannot be null");
    }
    for (PersistentField persistentField : persistentFields) {
      if (persistentField.getFieldName().equals(fieldName)) {
        return persistentField.getColumnName();
      }
    }
    throw new PersistenceException("Unable to find field on composite key: " + fieldName);
  }
}
