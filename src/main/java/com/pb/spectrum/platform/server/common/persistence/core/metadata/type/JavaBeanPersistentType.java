/*
 * Persistent-type metadata for a bean class annotated with @NodeEntity. It keeps the bean's
 * persistent fields three ways: as a list, as an index by field name, and as a map from field path
 * to storage column name. The factories build it with an empty list and then feed fields in
 * through addPersistentField, which keeps the three structures in step. Same-package code can
 * attach a GraphSchema afterwards.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaBeanPersistentType extends SchemaPersistentType {

    public static final String TYPE_NAME = "javaBeanType";

    private String className;
    private List<PersistentField> fields;
    private Map<String, PersistentField> persistentFieldMap;
    /**
     * Keys are plain field names, or for a relationship field the path field.keyField that names
     * the related entity's key, e.g. owner.id mapped to the relationship's column.
     */
    private Map<String, String> columnNameMap = new HashMap<>();
    private GraphSchema graphSchema;

    JavaBeanPersistentType(Class<?> type,
                           String schema,
                           String typeName,
                           List<String> subTypeNames,
                           List<PersistentField> fields) {
        super(schema, typeName, subTypeNames, type);
        // Rejecting classes without @NodeEntity here means every instance describes an annotated
        // entity class.
        NodeEntity nodeEntity = type.getAnnotation(NodeEntity.class);
        if (nodeEntity == null) {
            throw new IllegalArgumentException("JavaBeanPersistentType must be annotated with @NodeEntity");
        }
        this.className = type.getSimpleName();
        this.fields = fields;
        this.persistentFieldMap = new HashMap<>();
        for (PersistentField persistentField : fields) {
            persistentFieldMap.put(persistentField.getFieldName(), persistentField);
            if (persistentField instanceof RelationshipField) {
                RelationshipField relationshipField = (RelationshipField) persistentField;
                // Relationship targets must be node entity types; any other persistent type makes
                // this cast throw ClassCastException.
                NodeEntityPersistentType relatedEntityType = (NodeEntityPersistentType) relationshipField.getPersistentType();
                String keyFieldName = relatedEntityType.getKeyPersistentField().getFieldName();
                String relatedFieldName = relationshipField.getFieldName() + "." + keyFieldName;
                columnNameMap.put(relatedFieldName, persistentField.getColumnName());
            } else {
                columnNameMap.put(persistentField.getFieldName(), persistentField.getColumnName());
            }
        }
    }

    @Override
    public boolean isJavaBeanType() {
        return true;
    }


    @Override
    public String getName() {
        return TYPE_NAME;
    }

    public String getClassName() {
        return className;
    }

    public List<PersistentField> getFields() {
        return fields;
    }

    @Override
    public String getColumnName(String fieldName) {
        // Returns null for a name that is not in the map.
        return columnNameMap.get(fieldName);
    }

    /**
     * Appends to the list given to the constructor, so that list must be mutable; the column is
     * keyed by the plain field name, even for a relationship field.
     */
    void addPersistentField(PersistentField persistentField) {
        fields.add(persistentField);
        persistentFieldMap.put(persistentField.getFieldName(), persistentField);
        columnNameMap.put(persistentField.getFieldName(), persistentField.getColumnName());
    }

    public PersistentField getPersistentField(String fieldName) {
        return persistentFieldMap.get(fieldName);
    }

    /**
     * Get all fields including fields from superclasses, if any.
     * @return All fields the bean has.
     */
    public List<PersistentField> getAllFields() {
        // Here this is only the type's own fields; NodeEntityPersistentType overrides it to add
        // its ancestors' fields.
        return getFields();
    }

    public GraphSchema getGraphSchema() {
        return graphSchema;
    }

    void setGraphSchema(GraphSchema graphSchema) {
        this.graphSchema = graphSchema;
    }

    @Override
    public String toString() {
        return "JavaBeanPersistentType{" +
                "beanName='" + getTypeName() + '\'' +
                '}';
    }
}
