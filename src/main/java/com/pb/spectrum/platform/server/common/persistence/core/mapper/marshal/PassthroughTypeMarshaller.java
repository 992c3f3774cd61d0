/*
 * Identity marshaller that returns every value unchanged in both directions, null included. It
 * keeps no state, so a single instance can be shared across all types.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.Map;

class PassthroughTypeMarshaller implements TypeMarshaller<Object, Object> {

    PassthroughTypeMarshaller() {

    }

    @Override
    public Object marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        return value;
    }

    @Override
    public Object unmarshal(Object value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        return value;
    }
}
