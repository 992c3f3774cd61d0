/*
 * Builds metadata for generic collection fields. It resolves the element type through a delegate
 * factory, then wraps it in a list or set type chosen from the collection's raw class. The
 * delegate must be set before create is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CollectionPersistentTypeFactory implements PersistentTypeFactory {

  private PersistentTypeFactory persistentTypeFactory;

  public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
    this.persistentTypeFactory = persistentTypeFactory;
  }

  @Override
  public PersistentType create(String schema, Type type) {

    // Only parameterized collections can be built, because the element type comes from the type
    // argument; accepts also returns true for raw collection classes.
    if (!(type instanceof ParameterizedType)) {
      throw new IllegalArgumentException("Unsupported collection type: " + type);
    }

    ParameterizedType parameterizedType = (ParameterizedType) type;
    Class<?> typeClass = (Class<?>) parameterizedType.getRawType();
    // Only the first type argument is read; e.g. List<Address> gives Address, which the delegate
    // resolves in the same schema.
    Type valueType = parameterizedType.getActualTypeArguments()[0];

    PersistentType valuePersistentType = persistentTypeFactory.create(schema, valueType);

    // List is tested before Set; any other Collection, such as a Queue, is stored as a list type.
    if (List.class.isAssignableFrom(typeClass)) {
      return new ListPersistentType(typeClass, valuePersistentType);
    } else if (Set.class.isAssignableFrom(typeClass)) {
      return new SetPersistentType(typeClass, valuePersistentType);
    } else if (Collection.class.isAssignableFrom(typeClass)) {
      return new ListPersistentType(typeClass, valuePersistentType);
    } else {
      throw new IllegalArgumentException("Type is not a List or Set: " + type);
    }
  }

  @Override
  public boolean accepts(Type type) {
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      Class<?> typeClass = (Class<?>) parameterizedType.getRawType();

      // The Collection check already covers List and Set, so any Collection subtype is accepted.
      return List.class.isAssignableFrom(typeClass)
          || Set.class.isAssignableFrom(typeClass)
          || Collection.class.isAssignableFrom(typeClass);
    } else if (type instanceof Class) {
      Class<?> typeClass = (Class<?>) type;

      return List.class.isAssignableFrom(typeClass)
          || Set.class.isAssignableFrom(typeClass)
          || Collection.class.isAssignableFrom(typeClass);
    } else {
      return false;
    }
  }
}
