/*
 * Recognises DataBean types, plain or generic, and wraps their raw class in a
 * DataBeanPersistentType for the given schema.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.model.DataBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class DataBeanPersistentTypeFactory implements PersistentTypeFactory {

  @Override
  public PersistentType create(String schema, Type type) {
    // A parameterized type is reduced to its raw class first; the unchecked cast relies on accepts
    // having found a DataBean subtype.
    return new DataBeanPersistentType(schema, (Class<? extends DataBean>) (type instanceof ParameterizedType
        ? ((ParameterizedType) type).getRawType() : type));
  }

  @Override
  public boolean accepts(Type type) {
    // Wildcards, type variables and any other Type kinds are rejected.
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      Class<?> typeClass = (Class<?>) parameterizedType.getRawType();
      return DataBean.class.isAssignableFrom(typeClass);
    } else if (type instanceof Class) {
      Class<?> typeClass = (Class<?>) type;
      return DataBean.class.isAssignableFrom(typeClass);
    } else {
      return false;
    }
  }
}
