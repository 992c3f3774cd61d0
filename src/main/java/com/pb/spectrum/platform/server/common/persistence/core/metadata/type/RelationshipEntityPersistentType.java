/*
 * Describes a class annotated with @RelationshipEntity: its relationship name, its persistent
 * fields, the reflected start and end node fields, and the schema type of the end node. Fields are
 * indexed by field name twice, once to the PersistentField and once to its column name.
 * addPersistentField keeps the list and both maps in step. The type reports isSchemaType false and
 * isRelationshipEntityType true.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.RelationshipEntity;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipEntityPersistentType extends PersistentType {

    public static final String TYPE_NAME = "relationshipEntityType";

    private String relationshipName;

    private List<PersistentField> fields;

    private SchemaPersistentType endNodePersistentType;

    private Field startNodeField;
    private Field endNodeField;

    private Map<String, PersistentField> persistentFieldMap;

    /**
     * Created at declaration rather than in the constructor, so it already exists when the
     * constructor's loop calls addPersistentField.
     */
    private Map<String, String> columnNameMap = new HashMap<String, String>();

    RelationshipEntityPersistentType(Class<?> type, String relationshipName, List<PersistentField> fields,
                                     Field startNodeField, Field endNodeField, SchemaPersistentType endNodePersistentType) {
        super(type);

        // The constructor checks the annotation again itself, so a class without
        // @RelationshipEntity is rejected even when built outside the factory.
        RelationshipEntity relationshipEntity = type.getAnnotation(RelationshipEntity.class);
        if ( relationshipEntity == null ) {
            throw new IllegalArgumentException("RelationshipPersistentType must be annotated with @RelationshipEntity");
        }

        this.relationshipName = relationshipName;
        this.fields = fields;
        this.startNodeField = startNodeField;
        this.endNodeField = endNodeField;
        // Only the end node field is made accessible, so getEndNodeValue can read it even when it
        // is private.
        endNodeField.setAccessible(true);
        this.endNodePersistentType = endNodePersistentType;

        // Must be created before the loop below, because addPersistentField writes into it.
        persistentFieldMap = new HashMap<String, PersistentField>();

        // The factory passes an empty list here, so this loop adds nothing; its fields come later
        // through addPersistentField.
        for ( PersistentField persistentField : this.fields ) {
            addPersistentField(persistentField);
        }
    }

    public List<PersistentField> getFields() {
        return fields;
    }

    /**
     * Returns null for a field name that was never added.
     */
    public String getColumnName(String fieldName) {
        return columnNameMap.get(fieldName);
    }

    /**
     * Appends to the list and then registers under the field name. A second field with the same
     * name replaces the earlier entries in both maps, while the list keeps both.
     */
    void addPersistentField(PersistentField persistentField) {
        fields.add(persistentField);
        persistentFieldMap.put(persistentField.getFieldName(), persistentField);
        columnNameMap.put(persistentField.getFieldName(), persistentField.getColumnName());
    }

    public Field getStartNodeField() {
        return startNodeField;
    }

    public Field getEndNodeField() {
        return endNodeField;
    }

    /**
     * Reads the end node reflectively from the given entity instance and wraps an
     * IllegalAccessException in a PersistenceException.
     */
    public Object getEndNodeValue(Object relationshipEntity) {
        try {
            return endNodeField.get(relationshipEntity);
        }
        catch ( IllegalAccessException e ) {
            throw new PersistenceException(e);
        }
    }

    public SchemaPersistentType getEndNodePersistentType() {
        return endNodePersistentType;
    }

    @Override
    public boolean isSchemaType() {
        return false;
    }

    public boolean isRelationshipEntityType() {
        return true;
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    @Override
    public String toString() {
        return "RelationshipEntityPersistentType{" +
                "relationshipName='" + relationshipName + '\'' +
                ", fields=" + fields +
                ", persistentFieldMap=" + persistentFieldMap +
                ", columnNameMap=" + columnNameMap +
                '}';
    }
}
