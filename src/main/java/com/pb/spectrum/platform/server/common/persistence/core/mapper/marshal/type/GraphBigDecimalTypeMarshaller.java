/*
 * Stores BigDecimal values in the graph as strings and reads them back. Null passes through
 * unchanged both ways, and the graph and vertex maps are not used.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.math.BigDecimal;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling BigDecimals
 * to/from graph, as their string form.
 *
 * @see {@link GraphBigDecimalTypeMarshallerFactory}
 */
public class GraphBigDecimalTypeMarshaller implements TypeMarshaller<BigDecimal, String> {

  @Override
  public String marshal(BigDecimal value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }
    // toString can give scientific notation, e.g. "1E+3", which the BigDecimal(String) constructor
    // reads back with the same value and scale.
    return value.toString();
  }

  @Override
  public BigDecimal unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }
    // A string that is not a valid decimal makes the constructor throw NumberFormatException.
    return new BigDecimal(value);
  }
}
