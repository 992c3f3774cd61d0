/*
 * Turns a Set into a List for storage in the graph and turns it back again. Each element passes
 * through a single element marshaller in both directions, along with the graph and object/vertex
 * maps given to the call. GraphSetTypeMarshallerFactory supplies that element marshaller from the
 * set's value type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
class GraphSetTypeMarshaller implements TypeMarshaller<Set, List>
{
    private TypeMarshaller collectionTypeMarshaller;

    GraphSetTypeMarshaller(TypeMarshaller collectionTypeMarshaller)
    {
        this.collectionTypeMarshaller = collectionTypeMarshaller;
    }

    public List marshal(Set value, Graph graph, Map<Object, Vertex> objectVertexMap)
    {
        // A null set stays null rather than becoming an empty list, so null and empty remain
        // distinct after a round trip.
        if (value == null) return null;

        Set<Object> unmarshalledValues = (Set<Object>) value;
        // The list takes whatever order the set iterates in, so that order is only stable if the
        // set's own order is.
        List<Object> marshalledValues = new ArrayList<Object>();

        for (Object unmarshalledValue : unmarshalledValues) {
            Object marshalledValue = collectionTypeMarshaller.marshal(unmarshalledValue, graph,
                    objectVertexMap);
            marshalledValues.add(marshalledValue);
        }

        return marshalledValues;
    }

    public Set unmarshal(List value, Map<Vertex, Object> vertexObjectMap, Graph graph)
    {
        if (value == null) return null;

        Collection<Object> marshalledValues = (Collection<Object>) value;
        // A HashSet drops elements whose unmarshalled forms are equal, so a stored list of three
        // items can come back as a set of two. The order of the list is not kept either.
        Set<Object> unmarshalledValues = new HashSet<Object>();

        for (Object marshalledValue : marshalledValues) {
            Object unmarshalledValue = collectionTypeMarshaller.unmarshal(marshalledValue,
                    vertexObjectMap, graph);
            unmarshalledValues.add(unmarshalledValue);
        }

        return unmarshalledValues;
    }
}
