/*
 * Key metadata for an entity whose identity is one field, so each key value is the field value
 * itself, wrapped in a single-element list. Reading the key can also create it: an empty String
 * key is filled with a generated UUID and written back to the entity.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.UUIDGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class PrimitiveKeyPersistentField extends KeyPersistentField {

  /**
   * When true, get fills a null String key with a generated value.
   */
  private boolean autoGenerate;

  public PrimitiveKeyPersistentField(
      String fieldName,
      String columnName,
      boolean encrypted,
      Field field,
      PersistentType persistentType,
      FieldConverter<Object, Object> fieldConverter,
      boolean autoGenerate) {
    super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
    this.autoGenerate = autoGenerate;
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  @Override
  public PersistentField findField(String fieldName) {
    // Matches only its own field name; any other name, including null, gives null.
    return getFieldName().equals(fieldName) ? this : null;
  }

  @Override
  public List<Object> getKeyValues(Object key) {
    // Even a null key is wrapped, giving [null] where a composite key returns null.
    return Collections.singletonList(key);
  }

  @Override
  public List<String> getColumnNames() {
    return Collections.singletonList(getColumnName());
  }

  @Override
  public List<String> getFieldNames() {
    return Collections.singletonList(getFieldName());
  }

  @Override
  public String getColumnName(String fieldName) {
    // Returns null, not an exception, for a name other than this key's own field name.
    return getFieldName().equals(fieldName) ? getColumnName() : null;
  }

  @Override
  public Object get(Object instance) throws PersistenceException {
    Object key = super.get(instance);
    // Generation needs all three: the flag, an absent value and a declared String type; e.g. a
    // null Long key with autoGenerate stays null. The new value is written back, so later reads
    // and the stored entity see the same key.
    if (autoGenerate && key == null && getPersistentType().getType().equals(String.class)) {
      key = UUIDGenerator.generateUUID();
      set(instance, key);
    }
    return key;
  }

  public boolean isAutoGenerate() {
    return autoGenerate;
  }
}
