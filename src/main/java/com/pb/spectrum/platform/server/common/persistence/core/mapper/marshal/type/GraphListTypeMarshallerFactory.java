/*
 * Builds a GraphListTypeMarshaller for persistent types named "listType" by asking the injected
 * factory for a marshaller for the collection's value type. That one element marshaller is built
 * once and then reused for every element of every list the new marshaller handles.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling Lists to/from
 * graph.
 *
 * @see {@link GraphListTypeMarshaller}
 */
public class GraphListTypeMarshallerFactory implements TypeMarshallerFactory {

  /**
   * Creates element marshallers; its create is called directly, without checking its accepts
   * first.
   */
  private TypeMarshallerFactory typeMarshallerFactory;

  public GraphListTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
    this.typeMarshallerFactory = typeMarshallerFactory;
  }

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Precondition: any type named "listType" must be a CollectionPersistentType, otherwise this
    // cast throws ClassCastException.
    CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;

    TypeMarshaller collectionTypeMarshaller = typeMarshallerFactory.create(collectionPersistentType.getValueType());

    return new GraphListTypeMarshaller(collectionTypeMarshaller);
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // Matches on the type name alone.
    return "listType".equals(persistentType.getName());
  }

}
