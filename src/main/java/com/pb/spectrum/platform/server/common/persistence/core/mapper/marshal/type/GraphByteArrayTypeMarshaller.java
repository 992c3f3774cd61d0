/*
 * Converts byte arrays to Base64 text so they can be stored as graph property values, and converts
 * that text back; the graph and map arguments are not used.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Base64;
import java.util.Map;

class GraphByteArrayTypeMarshaller implements TypeMarshaller<byte[], String> {

    @Override
    public String marshal(byte[] value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        // Null maps to null in both directions, so an absent value stays absent; the bytes
        // {1,2,3}, for example, encode to "AQID".
        return value == null ? null : Base64.getEncoder().encodeToString(value);
    }

    @Override
    public byte[] unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return value == null ? null : Base64.getDecoder().decode(value);
    }
}
