/*
 * Type metadata for a container of persisted values, keeping the container's class and the
 * metadata of its element type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.Type;

public abstract class CollectionPersistentType extends PersistentType {

  private PersistentType valueType;

  protected CollectionPersistentType(Type type, PersistentType persistentType) {
    // The type must be a Class rather than a parameterized type, or this cast throws
    // ClassCastException.
    super((Class<?>) type);
    this.valueType = persistentType;
  }

  @Override
  public boolean isCollectionType() {
    return true;
  }

  public PersistentType getValueType() {
    return valueType;
  }
}
