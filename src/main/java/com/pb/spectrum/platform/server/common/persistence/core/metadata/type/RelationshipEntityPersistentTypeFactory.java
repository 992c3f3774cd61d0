/*
 * Builds a RelationshipEntityPersistentType for a plain class annotated with @RelationshipEntity.
 * create takes the relationship name from the annotation, or the simple class name when the
 * annotation's name is empty. It requires exactly one @StartNode field and exactly one @EndNode
 * field. The end node's type is resolved through the inherited persistentTypeFactory and must be a
 * SchemaPersistentType. The new type is put into the inherited persistentTypeMap before its fields
 * are created and then added one by one. @Relationship fields are refused by the override below.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.EndNode;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.RelationshipEntity;
import com.pb.spectrum.api.persistence.StartNode;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

public class RelationshipEntityPersistentTypeFactory extends AbstractPersistentTypeFactory {

    public PersistentType create( String schema, Type type ) {
        try {
            // accepts turns away parameterized types, so this cast holds when create is reached
            // after accepts returned true.
            Class<?> typeClass = (Class<?>) type;

            RelationshipEntity entityAnnotation = typeClass.getAnnotation(RelationshipEntity.class);

            // For example, a class FriendOf whose annotation has an empty name becomes
            // relationship "FriendOf".
            String name = entityAnnotation.name().isEmpty() ? typeClass.getSimpleName() : entityAnnotation.name();

            // Handed to the constructor empty; the fields are appended after the type has been
            // registered.
            List<PersistentField> fields = new ArrayList<PersistentField>();

            // The commons-lang3 lookup also includes fields declared in superclasses, so a
            // @StartNode in a parent class counts toward the total.
            List<Field> annotatedFields = FieldUtils.getFieldsListWithAnnotation(typeClass, StartNode.class);
            // No annotated field, or two of them, fails here, for example with "... has 2".
            if ( annotatedFields.size() != 1 ) {
                throw new PersistenceException("Relationship entity must contain one and only one @StartNode annotation. " +
                        typeClass.getName() + " has " + annotatedFields.size());
            }
            Field startNodeField = annotatedFields.get(0);

            annotatedFields = FieldUtils.getFieldsListWithAnnotation(typeClass, EndNode.class);
            if ( annotatedFields.size() != 1 ) {
                throw new PersistenceException("Relationship entity must contain one and only one @EndNode annotation. " +
                        typeClass.getName() + " has " + annotatedFields.size());
            }
            Field endNodeField = annotatedFields.get(0);

            // Resolving through the shared factory means the end node type comes from, and is
            // stored in, the same cache as every other type.
            PersistentType endNodePersistentType = persistentTypeFactory.create(schema, endNodeField.getType());
            if ( !( endNodePersistentType instanceof SchemaPersistentType)) {
                throw new UnsupportedOperationException("End node persistent type must be schema persistent type");
            }

            RelationshipEntityPersistentType relationshipEntityPersistentType =
                    new RelationshipEntityPersistentType(typeClass, name, fields, startNodeField, endNodeField,
                    (SchemaPersistentType) endNodePersistentType);

            // The map holds this instance before createPersistentFields runs below, so any lookup
            // of this type during field creation finds it.
            persistentTypeMap.put(type, relationshipEntityPersistentType);

            // Each field built from the class goes through addPersistentField, which fills the
            // list and both name maps.
            createPersistentFields(schema, typeClass, null, null).forEach(relationshipEntityPersistentType::addPersistentField);

            return relationshipEntityPersistentType;
        }
        catch ( Exception e ) {
            throw new PersistenceException(e);
        }
    }

    @Override
    protected void handleRelationshipAnnotation(String schema, List<PersistentField> persistentFields, Field field) {
        throw new UnsupportedOperationException( "Relationship entity classes cannot have @Relationship fields: " + field.getName());
    }

    /**
     * Parameterized types are never relationship entities; any other type is treated as a Class
     * and checked for the annotation.
     */
    public boolean accepts( Type type ) {
        if ( type instanceof ParameterizedType ) {
            return false;
        }
        
        Class<?> typeClass = (Class<?>) type;

        RelationshipEntity relationshipEntity = typeClass.getAnnotation(RelationshipEntity.class);
        return relationshipEntity != null;
    }
}
