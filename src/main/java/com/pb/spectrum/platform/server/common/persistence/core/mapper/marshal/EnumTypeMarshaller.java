/*
 * Stores an enum constant as its name string and restores it through the static valueOf of the
 * class that the persistent type reports. Null maps to null in both directions. Any reflective
 * failure is wrapped in PersistenceException, including a stored name that matches no constant.
 * The graph and vertex maps are not used.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;

class EnumTypeMarshaller implements TypeMarshaller<Enum, String> {

    private PersistentType persistentType;

    EnumTypeMarshaller(PersistentType persistentType) {
        this.persistentType = persistentType;
    }

    @Override
    public String marshal(Enum value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        } else {
            try {
                // For example, a constant RED is stored as "RED".
                return (String) MethodUtils.invokeMethod(value, "name", new Object[0]);
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }
    }

    @Override
    public Enum unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        } else {
            try {
                Class<?> enumType = persistentType.getType();
                // The persistent type's class must be the enum itself. When valueOf rejects an
                // unknown name, MethodUtils reports it as an InvocationTargetException, which the
                // catch below wraps.
                return (Enum) MethodUtils.invokeStaticMethod(enumType, "valueOf", value);
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }
    }
}
