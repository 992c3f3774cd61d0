/*
 * Builds a GraphEntityTypeMarshaller for types named "entityType". It adds one field marshaller
 * for the key field, if there is one, and then one for each field from getFields. The marshaller
 * is created with an empty list and stored in the TypeMarshallerManager before any field
 * marshaller is made. The field marshallers are added afterwards through that shared list
 * reference, so the marshaller is already in the manager while they are created.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerManager;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory} implementation for creating {@link
 * com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementations for marshalling/unmarshalling entities to/from
 * graph.
 */
public class GraphEntityTypeMarshallerFactory<K> implements TypeMarshallerFactory {

  /**
   * Creates one FieldMarshaller per persistent field.
   */
  private FieldMarshallerFactory fieldMarshallerFactory;
  /**
   * Receives each new entity marshaller as soon as it is constructed.
   */
  private TypeMarshallerManager typeMarshallerManager;
  /**
   * Passed to each entity marshaller to create vertices.
   */
  private VertexFactory vertexFactory;

  public GraphEntityTypeMarshallerFactory(
    FieldMarshallerFactory fieldMarshallerFactory,
    TypeMarshallerManager typeMarshallerManager,
    VertexFactory vertexFactory) {
    this.fieldMarshallerFactory = fieldMarshallerFactory;
    this.typeMarshallerManager = typeMarshallerManager;
    this.vertexFactory = vertexFactory;
  }

  @Override
  public TypeMarshaller create(PersistentType persistentType) {
    // Precondition: any type named "entityType" must be a NodeEntityPersistentType, otherwise this
    // cast throws ClassCastException.
    NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;

    // The same list object is handed to the marshaller, so the field marshallers added below
    // become visible to it.
    List<FieldMarshaller> fieldMarshallers = new ArrayList<>();

    GraphEntityTypeMarshaller entityTypeMarshaller = new GraphEntityTypeMarshaller(nodeEntityPersistentType, fieldMarshallers, vertexFactory);

    // Stored before the fields are processed, so the marshaller is already in the manager while
    // its own field marshallers are being created.
    typeMarshallerManager.put(persistentType, entityTypeMarshaller);

    PersistentField keyField = nodeEntityPersistentType.getKeyPersistentField();
    // The key field goes first, so it is marshalled and unmarshalled before any other field;
    // without a key only the regular fields are added.
    if (keyField != null) {
      FieldMarshaller fieldMarshaller = fieldMarshallerFactory.createFieldMarshaller(keyField);
      fieldMarshallers.add(fieldMarshaller);
    }

    // Appended in the order getFields yields them, which is the order in which marshal and
    // unmarshal run them.
    nodeEntityPersistentType.getFields().forEach(persistentField -> {
      FieldMarshaller marshaller = fieldMarshallerFactory.createFieldMarshaller(persistentField);
      fieldMarshallers.add(marshaller);
    });

    return entityTypeMarshaller;
  }

  @Override
  public boolean accepts(PersistentType persistentType) {
    // Matches on the type name alone.
    return "entityType".equals(persistentType.getName());
  }

}
