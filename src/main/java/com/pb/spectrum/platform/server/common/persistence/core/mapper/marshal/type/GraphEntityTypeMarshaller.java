/*
 * Maps an entity object to a vertex and back, and hands each persisted field to its
 * FieldMarshaller. The identity maps the caller passes in (object to vertex on write, vertex to
 * object on read) give each object a single vertex per operation. Because the map entry is stored
 * before the fields are processed, a field that leads back to the same object finds the entry
 * instead of recursing again. Any failure while reading, instantiation included, is wrapped in
 * PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JavaBeanPersistentType;

import java.util.List;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling entities to/from
 * graph.
 */
class GraphEntityTypeMarshaller implements TypeMarshaller<Object, Vertex> {

  private JavaBeanPersistentType persistentType;
  /**
   * The factory fills this list after the constructor runs, and the reference is kept rather than
   * copied, so the list's contents at call time decide which fields are processed, in list order.
   */
  private List<FieldMarshaller> fieldMarshallers;
  private VertexFactory vertexFactory;

  GraphEntityTypeMarshaller(JavaBeanPersistentType persistentType, List<FieldMarshaller> fieldMarshallers, VertexFactory vertexFactory) {
    this.persistentType = persistentType;
    this.fieldMarshallers = fieldMarshallers;
    this.vertexFactory = vertexFactory;
  }

  @Override
  public Vertex marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }

    // Labels are rebuilt on every call, even when the object already has a vertex.
    List<String> labels = GraphUtil.createLabels(persistentType);

    Vertex vertex = objectVertexMap.get(value);
    if (vertex == null) {
      vertex = vertexFactory.vertex(labels.toArray(new String[labels.size()]));
      // The object is registered before its fields are marshalled, so a cyclic reference returns
      // this vertex instead of building another one.
      objectVertexMap.put(value, vertex);
      for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
        fieldMarshaller.marshal(value, vertex, objectVertexMap, graph);
      }
    }

    return vertex;

  }

  @Override
  public Object unmarshal(Vertex value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }

    try {
      Object entity = vertexObjectMap.get(value);
      if (entity == null) {
        // Needs an accessible no-argument constructor; a failure here is wrapped below.
        entity = persistentType.getType().newInstance();
        // Registered before its fields are filled, so a cyclic reference read back resolves to
        // this partly filled instance.
        vertexObjectMap.put(value, entity);

        for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
          fieldMarshaller.unmarshal(value, entity, vertexObjectMap, graph);
        }
      }
      return entity;
    } catch (Exception e) {
      throw new PersistenceException(e);
    }

  }

}
