/*
 * Supplies a GraphIntegerTypeMarshaller, which holds no state, for primitive persistent types
 * whose class is int or Integer.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling Integers to/from
 * graph.
 *
 * @see {@link GraphIntegerTypeMarshaller}
 *
 */
public class GraphIntegerTypeMarshallerFactory implements TypeMarshallerFactory {

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Every call returns a new instance, although a single one could be shared because it has no
    // fields.
    return new GraphIntegerTypeMarshaller();
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // int.class is assignable only from itself and Integer is final, so this is an exact match on
    // either class; isPrimitiveType must also be true.
    return persistentType.isPrimitiveType() && (int.class.isAssignableFrom(persistentType.getType()) || Integer.class.isAssignableFrom(persistentType.getType()));
  }

}
