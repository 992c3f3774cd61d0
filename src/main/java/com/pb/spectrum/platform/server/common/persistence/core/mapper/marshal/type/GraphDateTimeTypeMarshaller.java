/*
 * Converts values of the com.pb.spectrum.api.datetime Date, DateTime and Time classes to and from
 * a Long for the graph. The conversion is chosen by the class given at construction, not by the
 * runtime type of the value. DateTime and Date store the result of getTimeInMilliSeconds, and Time
 * stores getMillisOfDay. Unmarshal passes the long to the matching class's long constructor. Null
 * passes through both ways.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling date/times to/from
 * graph.
 *
 * @see {@link GraphDateTimeTypeMarshallerFactory}
 */
class GraphDateTimeTypeMarshaller implements TypeMarshaller<Object, Long> {

  /**
   * Selects the branch taken in both methods; any class other than the three supported ones makes
   * every non-null call throw IllegalArgumentException.
   */
  private Class<?> dateTimeType;

  GraphDateTimeTypeMarshaller(Class<?> dateTimeType) {
    this.dateTimeType = dateTimeType;
  }

  @Override
  public Long marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }
    if (DateTime.class.equals(dateTimeType)) {
      return ((DateTime) value).getTimeInMilliSeconds();
    }
    if (Date.class.equals(dateTimeType)) {
      return ((Date) value).getTimeInMilliSeconds();
    }
    if (Time.class.equals(dateTimeType)) {
      // Time keeps only milliseconds of the day, for example 3600000 for one hour past midnight,
      // and that number is what unmarshal later passes to new Time(long).
      return ((Time) value).getMillisOfDay();
    }

    throw new IllegalArgumentException("Unsupported date/time type: " + dateTimeType);
  }

  @Override
  public Object unmarshal(Long value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }

    // Unboxing happens only after the null check, so a null Long never reaches a constructor.
    long date = value;

    if (DateTime.class.equals(dateTimeType)) {
      return new DateTime(date);
    }
    if (Date.class.equals(dateTimeType)) {
      return new Date(date);
    }
    if (Time.class.equals(dateTimeType)) {
      return new Time(date);
    }

    throw new IllegalArgumentException("Unsupported date/time type: " + dateTimeType);
  }
}
