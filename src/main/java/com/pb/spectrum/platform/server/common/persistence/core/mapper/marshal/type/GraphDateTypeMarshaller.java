/*
 * Converts java.util.Date values to and from a Long holding Date.getTime() milliseconds. For
 * example, a Date 1000 ms after the epoch is stored as 1000L and read back as new Date(1000). Null
 * passes through both ways.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Date;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling dates to/from
 * graph.
 *
 * @see {@link GraphDateTypeMarshallerFactory}
 */
class GraphDateTypeMarshaller implements TypeMarshaller<Date, Long> {

  /**
   * Compared with equals, so only java.util.Date itself is supported; any other class, subclasses
   * included, makes non-null calls throw IllegalArgumentException.
   */
  private Class<?> dateTimeType;

  GraphDateTypeMarshaller(Class<?> dateTimeType) {
    this.dateTimeType = dateTimeType;
  }

  @Override
  public Long marshal(Date value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }
    if (Date.class.equals(dateTimeType)) {
      return value.getTime();
    }

    throw new IllegalArgumentException("Unsupported date/time type: " + dateTimeType);
  }

  @Override
  public Date unmarshal(Long value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }

    // Unboxed only after the null check, so new Date(long) never sees a null.
    long dateTime = value;

    if (Date.class.equals(dateTimeType)) {
      return new Date(dateTime);
    }

    throw new IllegalArgumentException("Unsupported date/time type: " + dateTimeType);
  }
}
