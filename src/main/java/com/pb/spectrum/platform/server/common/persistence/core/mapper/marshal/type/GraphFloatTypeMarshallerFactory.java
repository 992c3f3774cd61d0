/*
 * Supplies a GraphFloatTypeMarshaller, which holds no state, for primitive persistent types whose
 * class is float or Float.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling Floats to/from
 * graph.
 *
 * @see {@link GraphFloatTypeMarshaller}
 *
 */
public class GraphFloatTypeMarshallerFactory implements TypeMarshallerFactory {

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Every call returns a new instance, although a single one could be shared because it has no
    // fields.
    return new GraphFloatTypeMarshaller();
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // float.class is assignable only from itself and Float is final, so this is an exact match on
    // either class; isPrimitiveType must also be true.
    return persistentType.isPrimitiveType() && (float.class.isAssignableFrom(persistentType.getType()) || Float.class.isAssignableFrom(persistentType.getType()));
  }

}
