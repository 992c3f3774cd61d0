/*
 * Stores a Map with String keys as a list of strings, one per entry. Each string is the key, a "|"
 * and the converted value, or the key alone when the converter returns null. Reading splits each
 * string at its first "|", so values may contain "|" but keys must not if they are to read back
 * the same. List order follows the map's iteration order, and reading always builds a HashMap.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert.TypeConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller} implementation for marshalling/unmarshalling Maps to/from
 * graph.
 *
 * @see {@link GraphMapTypeMarshallerFactory}
 */
class GraphMapTypeMarshaller<T> implements TypeMarshaller<Map<String, T>, List<String>> {

  /**
   * Only the first occurrence counts when reading.
   */
  private static final String DELIMITER = "|";

  /**
   * Converts each value on its own; its marshal result is joined to the key by string
   * concatenation.
   */
  private TypeConverter<T> typeConverter;

  GraphMapTypeMarshaller(TypeConverter<T> typeConverter) {
    this.typeConverter = typeConverter;
  }

  @Override
  public List<String> marshal(Map<String, T> value, Graph graph, Map<Object, Vertex> objectVertexMap) {
    if (value == null) {
      return null;
    }

    List<String> marshalledValues = new ArrayList<>();

    for (Map.Entry<String, T> unmarshalledEntry : value.entrySet()) {
      // If the converter returns 10 for the entry under "size", the stored string is "size|10".
      Object marshalledValue = typeConverter.marshal(unmarshalledEntry.getValue());

      if (marshalledValue != null) {
        marshalledValues.add(unmarshalledEntry.getKey() + DELIMITER + marshalledValue);
      } else {
        // A key with no delimiter stands for a null converted value, and reading turns it back
        // into a null value.
        marshalledValues.add(unmarshalledEntry.getKey());
      }
    }

    return marshalledValues;
  }

  @Override
  public Map<String, T> unmarshal(List<String> value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
    if (value == null) {
      return null;
    }

    Map<String, T> unmarshalledValues = new HashMap<>();

    for (String marshalledEntry : value) {
      // Splits at the first delimiter, so "a|b|c" gives key "a" and value "b|c", while "a|" gives
      // value "", which still goes to the converter.
      int index = marshalledEntry.indexOf(DELIMITER);
      if (index >= 0) {
        String entryKey = marshalledEntry.substring(0, index);
        String entryValue = marshalledEntry.substring(index + 1);

        T unmarshalledValue = typeConverter.unmarshal(entryValue);

        // When the list holds the same key twice, the later string wins, because HashMap.put
        // replaces the earlier value.
        unmarshalledValues.put(entryKey, unmarshalledValue);
      } else {
        // The converter is not called here; the whole string becomes the key and its value is
        // null.
        unmarshalledValues.put(marshalledEntry, null);
      }
    }

    return unmarshalledValues;
  }

}
