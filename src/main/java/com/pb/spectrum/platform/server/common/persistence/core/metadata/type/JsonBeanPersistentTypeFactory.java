/*
 * Claims classes annotated with Jackson's @JsonTypeName that are neither node nor relationship
 * entities, and wraps them in JsonBeanPersistentType without inspecting any fields.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.RelationshipEntity;

import java.lang.reflect.Type;

public class JsonBeanPersistentTypeFactory implements PersistentTypeFactory {

    @Override
    public PersistentType create(String schema, Type type) {
        return new JsonBeanPersistentType((Class<?>) type);
    }

    @Override
    public boolean accepts(Type type) {
        // Parameterized and other non-Class types are never accepted, so the cast in create holds
        // for every accepted type.
        if (type instanceof Class) {
            boolean noPersistentAnnotation = ((Class<?>) type).getAnnotation(NodeEntity.class) == null && ((Class<?>) type).getAnnotation(RelationshipEntity.class) == null;
            boolean hasJsonAnnotation = ((Class<?>) type).getAnnotation(JsonTypeName.class) != null;
            return noPersistentAnnotation && hasJsonAnnotation;
        }
        return false;
    }
}
