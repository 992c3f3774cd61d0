/*
 * Supplies a GraphDateTimeTypeMarshaller for each persistent type named "dateTimeType", passing
 * the type's Java class so that the marshaller can pick the Date, DateTime or Time conversion.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling date/time types to/from
 * graph.
 *
 * @see {@link GraphDateTimeTypeMarshaller}
 */
public class GraphDateTimeTypeMarshallerFactory implements TypeMarshallerFactory {

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Each call builds a new marshaller; an unsupported class is not rejected here but only once a
    // non-null value is converted.
    return new GraphDateTimeTypeMarshaller(persistentType.getType());
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // Matches on the type name alone, not on its Java class.
    return "dateTimeType".equals(persistentType.getName());
  }

}
