/*
 * Recognises enum types and builds their type metadata from the raw enum class; create does not
 * use the schema argument.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class EnumPersistentTypeFactory implements PersistentTypeFactory {
  @Override
  public PersistentType create(String schema, Type type) {
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      return new EnumPersistentType((Class<?>) parameterizedType.getRawType());
    } else {
      Class<?> typeClass = (Class<?>) type;
      return new EnumPersistentType(typeClass);
    }
  }

  @Override
  public boolean accepts(Type type) {
    // A null type is rejected here, while create has no such check.
    if (type == null) {
      return false;
    }

    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      // Only the raw class is tested, so a generic type whose raw class is an enum also counts.
      return ((Class<?>) parameterizedType.getRawType()).isEnum();
    } else {
      Class<?> typeClass = (Class<?>) type;
      return typeClass.isEnum();
    }
  }
}
