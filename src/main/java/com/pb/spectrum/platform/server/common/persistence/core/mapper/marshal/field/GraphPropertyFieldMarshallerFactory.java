/*
 * Decides which fields are stored as plain element properties and builds a
 * GraphPropertyFieldMarshaller for each of them. Each marshaller is paired with a type marshaller
 * made from the field's persistent type. A field qualifies when its type is primitive or carries
 * one of the names listed in types; for a collection type, only its value type is checked.
 * setTypeMarshallerFactory must be called before createFieldMarshaller.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Graph field marshaller factory for handling properties</p>.
 */

public class GraphPropertyFieldMarshallerFactory<K,E>
    implements FieldMarshallerFactory {

  /**
   * Non-primitive type names that are still stored as single property values.
   */
  private static final Set<String> types = new HashSet<>();

  static {
    types.add("enumType");
    types.add("xmlBeanType");
    types.add("jsonBeanType");
    types.add("dateTimeType");
  }

  private TypeMarshallerFactory typeMarshallerFactory;

  public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
    this.typeMarshallerFactory = typeMarshallerFactory;
  }

  @Override
  public FieldMarshaller createFieldMarshaller(PersistentField persistentField) {
    // The whole persistent type, collection types included, goes to the type marshaller factory.
    TypeMarshaller typeMarshaller = typeMarshallerFactory.create(persistentField.getPersistentType());
    return new GraphPropertyFieldMarshaller(persistentField, typeMarshaller);
  }

  @Override
  public boolean accepts(PersistentField persistentField) {
    return accepts(persistentField.getPersistentType());
  }

  private boolean accepts(PersistentType persistentType) {
    boolean accepts = persistentType.isPrimitiveType() || types.contains(persistentType.getName());
    // For collections the first result is overwritten: a list of enumType values is accepted, and
    // a collection of any unlisted, non-primitive value type is rejected.
    if (persistentType.isCollectionType()) {
      CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
      accepts = collectionPersistentType.getValueType().isPrimitiveType() ||
              types.contains(collectionPersistentType.getValueType().getName());
    }
    return accepts;
  }

}
