package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.Map;

/**
 * Marshal object to document field
 */
public interface TypeMarshaller<F,T> {

	/**
	 * Marshal the object to a field.
	 */
	T marshal(F value, Graph graph, Map<Object, Vertex> objectVertexMap);
	
	/**
	 * Unmarshal the field to the object.
	 */
	F unmarshal(T value, Map<Vertex, Object> vertexObjectMap, Graph graph);
	
}
