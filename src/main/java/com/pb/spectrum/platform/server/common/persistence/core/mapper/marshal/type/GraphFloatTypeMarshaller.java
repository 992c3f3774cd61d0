/*
 * Passes Float values to the graph unchanged and reads any Number back with floatValue, so a
 * stored Integer 2 returns 2.0f; null maps to null both ways.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling Floats to/from graph.
 *
 * @see {@link GraphFloatTypeMarshallerFactory}
 *
 */
class GraphFloatTypeMarshaller  implements TypeMarshaller<Float, Number> {

  @Override
  public Number marshal(Float value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    return value;
  }

  @Override
  public Float unmarshal(Number value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }
    // Narrowing rounds to the nearest float, and doubles beyond the float range become infinity.
    return value.floatValue();
  }

}
