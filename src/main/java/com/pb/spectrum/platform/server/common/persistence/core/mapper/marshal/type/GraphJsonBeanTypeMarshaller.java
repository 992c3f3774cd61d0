/*
 * Stores a bean in the graph as a JSON string written by a Jackson ObjectMapper, and reads it back
 * as the persistent type's Java class. The graph and identity maps are not used, so nested objects
 * are written into the JSON instead of becoming vertices. IOExceptions from Jackson, parse errors
 * included, are wrapped in PersistenceException. Null passes through both ways.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling JSON Bean Types
 * to/from graph.
 *
 * @see {@link GraphJsonBeanTypeMarshallerFactory}
 */
class GraphJsonBeanTypeMarshaller implements TypeMarshaller<Object, String> {

  private PersistentType persistentType;
  /**
   * Comes from the factory and is the same instance for every marshaller that factory creates.
   */
  private ObjectMapper objectMapper;

  GraphJsonBeanTypeMarshaller(PersistentType persistentType, ObjectMapper objectMapper) {
    this.persistentType = persistentType;
    this.objectMapper = objectMapper;
  }

  @Override
  public String marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }

    try {
      StringWriter writer = new StringWriter();
      objectMapper.writeValue(writer, value);
      return writer.toString();
    } catch (IOException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public Object unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }
    try {
      StringReader reader = new StringReader(value);
      // The target class comes from the persistent type, not from the JSON text, so stored JSON
      // must fit that class.
      return objectMapper.readValue(reader, persistentType.getType());
    } catch (IOException e) {
      throw new PersistenceException(e);
    }
  }
}
