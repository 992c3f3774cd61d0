/*
 * Converts a List element by element with a single element marshaller, building a new ArrayList on
 * both write and read. Every element call receives the same graph and identity maps, so entity
 * elements share vertices with the rest of the object graph being processed. Size and order are
 * kept, and null elements are passed to the element marshaller as they are.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling Lists to/from
 * graph.
 *
 * @see {@link GraphListTypeMarshallerFactory}
 */
class GraphListTypeMarshaller implements TypeMarshaller<Object, List<Object>> {

  /**
   * Raw type: elements are not type-checked at compile time, so an element of the wrong type fails
   * with ClassCastException inside the element marshaller.
   */
  private TypeMarshaller collectionTypeMarshaller;

  GraphListTypeMarshaller(TypeMarshaller collectionTypeMarshaller) {
    this.collectionTypeMarshaller = collectionTypeMarshaller;
  }

  @Override
  public List<Object> marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }

    // Only the cast to List is checked at run time; a Set or other non-List value fails here with
    // ClassCastException.
    @SuppressWarnings("unchecked")
    List<Object> unmarshalledValues = (List<Object>) value;
    // A fresh list is always built, so the caller's list is never changed.
    List<Object> marshalledValues = new ArrayList<>();
    for (Object unmarshalledValue : unmarshalledValues) {
      Object marshalledValue = collectionTypeMarshaller.marshal(unmarshalledValue, graph, objectVertexMap);

      marshalledValues.add(marshalledValue);
    }
    return marshalledValues;
  }

  @Override
  public Object unmarshal(List<Object> value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }

    List<Object> marshalledValues = value;
    // The stored list is only read, never changed; unmarshalled values go into this new list.
    List<Object> unmarshalledValues = new ArrayList<>();
    for (Object marshalledValue : marshalledValues) {
      Object unmarshalledValue = collectionTypeMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph);

      unmarshalledValues.add(unmarshalledValue);
    }

    return unmarshalledValues;
  }
}
