/*
 * Field metadata for a link from one persisted class to another. It adds two flags to the plain
 * field mapping: whether the related value is embedded and whether the link is outgoing.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;

public class RelationshipField extends PersistentField {
  private boolean embedded;
  /**
   * The constructor always overwrites this initial value with its argument.
   */
  private boolean outgoing = true;

  public RelationshipField(
      String fieldName,
      String columnName,
      boolean encrypted,
      Field field,
      PersistentType persistentType,
      FieldConverter<Object, Object> fieldConverter,
      boolean embedded,
      boolean outgoing) {
    super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
    this.embedded = embedded;
    this.outgoing = outgoing;
  }

  public boolean isEmbedded() {
    return embedded;
  }

  public boolean isOutgoing() {
    return outgoing;
  }
}
