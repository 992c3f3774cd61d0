/*
 * Base for an entity's key field metadata, with one subclass per key shape: a single value or a
 * composite of several fields. Subclasses report the key as parallel lists of field names, column
 * names and values.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;
import java.util.List;

public abstract class KeyPersistentField extends PersistentField {

  KeyPersistentField(
      String fieldName,
      String columnName,
      boolean encrypted,
      Field field,
      PersistentType persistentType,
      FieldConverter<Object, Object> fieldConverter) {
    super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
  }

  public abstract boolean isComposite();

  public abstract PersistentField findField(String fieldName);

  /**
   * Two-step read: get pulls the key object out of the entity, then getKeyValues splits it into
   * per-column values; for a single-value key with auto-generation, this get call may also create
   * and store the key.
   */
  public List<Object> getValues(Object instance) {
    Object key = get(instance);
    return getKeyValues(key);
  }

  public abstract List<Object> getKeyValues(Object key);

  public abstract List<String> getColumnNames();

  public abstract List<String> getFieldNames();

  public abstract String getColumnName(String fieldName);
}
