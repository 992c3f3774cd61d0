/*
 * Creates a GraphJsonBeanTypeMarshaller for each persistent type named "jsonBeanType", and hands
 * each one the ObjectMapper set through the setter.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling JSON Bean types
 * to/from graph.
 *
 * @see {@link GraphJsonBeanTypeMarshaller}
 */
public class GraphJsonBeanTypeMarshallerFactory implements TypeMarshallerFactory {

  private ObjectMapper objectMapper;

  /**
   * Must be called before create: create reads the field at that moment, and later calls leave
   * existing marshallers with the mapper they already hold.
   */
  public void setObjectMapper(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Each marshaller keeps the whole persistent type so that it can read getType when
    // unmarshalling.
    return new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // Matches on the type name alone.
    return "jsonBeanType".equals(persistentType.getName());
  }

}
