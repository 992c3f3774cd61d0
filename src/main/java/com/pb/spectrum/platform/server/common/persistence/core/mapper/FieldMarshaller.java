package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.Map;

/**
 * Copies one persistent field between an entity and a graph element. The maps let a marshaller
 * reach vertices or objects already built earlier in the same call.
 */
public interface FieldMarshaller {

	/**
	 * Marshal the field from the object to the specified vertex.
	 */
	void marshal(Object source, Element target, Map<Object, Vertex> objectVertexMap, Graph graph);
	
	/**
	 * Unmarshal the field from the vertex to the specified object.
	 */
	void unmarshal(Element source, Object target, Map<Vertex, Object> vertexObjectMap, Graph graph);
	
	/**
	 * Get the field name used to update vertex/edge (field/property).
	 */
	String getFieldName();
}
