package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates the persistent types of values that are stored as they are: primitives and their wrappers,
 * strings, dates, big decimals and byte arrays.
 */
public class PrimitivePersistentTypeFactory implements PersistentTypeFactory {

  private static final Set<Type> types = new HashSet<>(Arrays.asList(
      String.class, int.class, Integer.class, long.class, Long.class, float.class, Float.class,
      double.class, Double.class, boolean.class, Boolean.class, Date.class, BigDecimal.class, byte[].class));

  @Override
  public PersistentType create(String schema, Type type) {
    return new PrimitivePersistentType((Class<?>) type);
  }

  @Override
  public boolean accepts(Type type) {
    return types.contains(type);
  }
}
