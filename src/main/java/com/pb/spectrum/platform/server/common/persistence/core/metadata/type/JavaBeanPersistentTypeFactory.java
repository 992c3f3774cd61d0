/*
 * Builds JavaBeanPersistentType metadata for non-generic classes annotated with @NodeEntity, and
 * turns their @Relationship fields into RelationshipField entries. The target types of those
 * entries come from the shared delegate factory. Each type is registered in the inherited
 * persistentTypeMap before its fields are built. Walking the superclass chain supplies the names
 * of annotated ancestors.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JavaBeanPersistentTypeFactory extends AbstractPersistentTypeFactory {

    @Override
    public PersistentType create(String schema, Type type) {
        try {
            Class<?> typeClass = (Class<?>) type;
            NodeEntity entityAnnotation = typeClass.getAnnotation(NodeEntity.class);
            // An empty @NodeEntity name falls back to the simple class name; a class without the
            // annotation fails here with NullPointerException, rethrown as PersistenceException.
            String name = entityAnnotation.name().isEmpty() ? typeClass.getSimpleName() : entityAnnotation.name();
            // fields created with placeholder list
            List<PersistentField> persistentFields = new ArrayList<>();
            List<String> subTypeNames = new ArrayList<>();
            findSubTypeNames(typeClass, subTypeNames);
            JavaBeanPersistentType javaBeanPersistentType = new JavaBeanPersistentType(
                    typeClass,
                    schema,
                    name,
                    subTypeNames,
                    persistentFields);
            persistentTypeMap.put(type, javaBeanPersistentType);

            // Fields are created after registration and added one at a time, so the type's name
            // and column maps are filled as well as its list.
            createPersistentFields(schema, typeClass, null, null)
                    .forEach(javaBeanPersistentType::addPersistentField);

            return javaBeanPersistentType;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    protected void handleRelationshipAnnotation(String schema, List<PersistentField> persistentFields, Field field) {
        Relationship relationshipAnnotation = field.getAnnotation(Relationship.class);
        // The column is the relationship type when one is given, otherwise the Java field name.
        String columnName = !relationshipAnnotation.type().isEmpty() ? relationshipAnnotation.type() : field.getName();
        // The generic field type is passed, so a parameterized field such as a list keeps its type
        // arguments for the delegate to resolve.
        PersistentType persistentType = persistentTypeFactory.create(schema, field.getGenericType());

        RelationshipField persistentField = new RelationshipField(
                field.getName(),
                columnName,
                false,
                field,
                persistentType,
                null,
                relationshipAnnotation.lifecycle().equals(Relationship.Lifecycle.EMBEDDED),
                relationshipAnnotation.direction() == Relationship.Direction.OUTGOING);
        persistentFields.add(persistentField);
    }

    void findSubTypeNames(Class<?> typeClass, List<String> subTypeNames) {
        if (typeClass.equals(Object.class)) {
            return;
        }
        Class<?> subTypeClass = typeClass.getSuperclass();
        String subTypeName = findTypeName(subTypeClass);
        if (subTypeName != null) {
            subTypeNames.add(subTypeName);
        }
        findSubTypeNames(subTypeClass, subTypeNames);
    }

    private String findTypeName(Class<?> typeClass) {
        NodeEntity entityAnnotation = typeClass.getAnnotation(NodeEntity.class);
        return entityAnnotation != null ?
                (entityAnnotation.name().isEmpty() ? typeClass.getSimpleName() : entityAnnotation.name()) : null;
    }

    @Override
    public boolean accepts(Type type) {
        // Generic types are left to other factories.
        if(type instanceof ParameterizedType)
            return false;
        Class<?> typeClass = (Class<?>) type;
        NodeEntity nodeEntity = typeClass.getAnnotation(NodeEntity.class);
        return nodeEntity != null;
    }
}
