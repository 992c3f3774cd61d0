/*
 * Maps one Java field of a persisted class to a column, carrying its type metadata, an optional
 * converter and an encryption flag. The get and set methods read and write that field on instances
 * through reflection. Each accessor makes the field accessible first, so private fields work, and
 * wraps reflective access failures in PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;

public class PersistentField {

  private String fieldName;
  private String columnName;
  private boolean encrypted;
  /**
   * Reflective handle used by get and set; the instances passed to them must be of the field's
   * declaring class or a subclass.
   */
  private Field field;
  private PersistentType persistentType;
  /**
   * May be null when the property declares no converter; nothing in this class applies it.
   */
  private FieldConverter<Object, Object> fieldConverter;

  public PersistentField(
      String fieldName,
      String columnName,
      boolean encrypted,
      Field field,
      PersistentType persistentType,
      FieldConverter<Object, Object> fieldConverter) {
    this.fieldName = fieldName;
    this.columnName = columnName;
    this.encrypted = encrypted;
    this.field = field;
    this.persistentType = persistentType;
    this.fieldConverter = fieldConverter;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public String getColumnName() {
    return columnName;
  }

  public Field getField() {
    return field;
  }

  public PersistentType getPersistentType() {
    return persistentType;
  }

  public FieldConverter<Object, Object> getFieldConverter() {
    return fieldConverter;
  }

  /**
   * The null value is checked before the instance, so writing null never clears a field and never
   * fails, even on a null instance.
   */
  public void set(Object instance, Object value) {
    if (value == null) {
      return;
    } else if (instance == null) {
      throw new PersistenceException("Unable to set value on null instance");
    }
    try {
      // Opens private or otherwise restricted fields; the flag stays set on this Field object, so
      // later calls skip this step.
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      field.set(instance, value);
    } catch (IllegalAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Unlike set, a null instance always throws here; the raw field value is returned without the
   * converter being applied.
   */
  public Object get(Object instance) throws PersistenceException {
    if (instance == null) {
      throw new PersistenceException("Unable to get value from null instance");
    }
    try {
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      return field.get(instance);
    } catch (IllegalAccessException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public String toString() {
    return "PersistentField{"
        + "fieldName='"
        + fieldName
        + '\''
        + ", encrypted="
        + encrypted
        + ", field="
        + field
        + ", persistentType="
        + persistentType
        + ", columnName='"
        + columnName
        + '\''
        + '}';
  }
}
