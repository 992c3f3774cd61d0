/*
 * Supplies a GraphDateTypeMarshaller for primitive persistent types whose Java class is exactly
 * java.util.Date.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.Date;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling Dates to/from
 * graph.
 *
 * @see {@link GraphDateTypeMarshaller}
 */
public class GraphDateTypeMarshallerFactory implements TypeMarshallerFactory {

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // The factory passes on the class it accepted, so the marshaller's own equals check succeeds
    // for any type that went through accepts here.
    return new GraphDateTypeMarshaller(persistentType.getType());
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // Both conditions must hold, and the equals test rejects Date subclasses such as
    // java.sql.Timestamp.
    return persistentType.isPrimitiveType() && Date.class.equals(
      persistentType.getType());
  }

}
