/*
 * Schema type for a class annotated with @CompositeId. It holds the key's component fields
 * together with a lookup from field name to column name. The factory creates it empty and fills it
 * through addPersistentField, which grows the list and the map together.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CompositeKeyPersistentType extends SchemaPersistentType {

  public static final String TYPE_NAME = "compositeKeyType";

  private List<PersistentField> fields;
  /**
   * A later entry with the same field name overwrites the earlier column, while the list keeps
   * both entries.
   */
  private Map<String, String> columnNameMap = new HashMap<>();

  CompositeKeyPersistentType(
      Class<?> type, String typeName, String schema, List<PersistentField> fields) {
    super(schema, typeName, Collections.emptyList(), type);
    CompositeId compositeId = type.getAnnotation(CompositeId.class);
    if (compositeId == null) {
      throw new IllegalArgumentException(type.getName() + " must be annotated with @CompositeId");
    }
    // The list is kept by reference, so addPersistentField appends to the caller's list.
    this.fields = fields;
    for (PersistentField persistentField : fields) {
      columnNameMap.put(persistentField.getFieldName(), persistentField.getColumnName());
    }
  }

  @Override
  public String getName() {
    return TYPE_NAME;
  }

  void addPersistentField(PersistentField persistentField) {
    fields.add(persistentField);
    columnNameMap.put(persistentField.getFieldName(), persistentField.getColumnName());
  }

  @Override
  public String getColumnName(String fieldName) {
    // Returns null for names not registered, e.g. the bare name "id" when the factory stored
    // "OrderKey.id".
    return columnNameMap.get(fieldName);
  }
}
