/*
 * Metadata for a @NodeEntity class that sits in an entity inheritance tree. Besides the bean
 * fields, it keeps its nearest entity ancestor, the entity types that name it as parent, its key
 * field, its indexes and a read-only flag. Field lookups fall through the type's own fields, then
 * the key, then the ancestor chain. getAllFields gathers the own fields followed by every
 * ancestor's. Creating an instance with a parent changes that parent by registering the child.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NodeEntityPersistentType extends JavaBeanPersistentType {

    public static final String TYPE_NAME = "entityType";

    private NodeEntityPersistentType parent;

    /**
     * Insertion-ordered, and filled only by the constructors of child types.
     */
    private Set<NodeEntityPersistentType> childTypes = new LinkedHashSet<>();

    private KeyPersistentField keyPersistentField;

    /**
     * The factory passes null here and sets the list once the fields exist.
     */
    private List<IndexType> indexes;

    private boolean readOnly;

    public NodeEntityPersistentType(Class<?> type,
                                    String schema,
                                    String typeName,
                                    List<String> subTypeNames,
                                    List<PersistentField> fields,
                                    NodeEntityPersistentType parent,
                                    KeyPersistentField keyPersistentField,
                                    List<IndexType> indexes,
                                    boolean readOnly) {
        super(type, schema, typeName, subTypeNames, fields);
        this.parent = parent;
        if (parent != null) {
            // Registration happens during construction, so the parent must already exist.
            parent.childTypes.add(this);
        }
        this.keyPersistentField = keyPersistentField;
        this.indexes = indexes;
        this.readOnly = readOnly;
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public NodeEntityPersistentType getParent() {
        return parent;
    }

    public KeyPersistentField getKeyPersistentField() {
        return keyPersistentField;
    }

    @Override
    public PersistentField getPersistentField(String fieldName) {
        PersistentField persistentField = super.getPersistentField(fieldName);
        if (persistentField == null) {
            // see if its a field on the id
            persistentField = keyPersistentField != null ? keyPersistentField.findField(fieldName) : null;
            if (persistentField == null) {
                if (parent != null) {
                    return parent.getPersistentField(fieldName);
                }
            }
        }
        return persistentField;
    }

    @Override
    public String getColumnName(String fieldName) {
        // Unlike getPersistentField, this does no parent lookup, so an ancestor's field name
        // yields null unless the key resolves it.
        String columnName = super.getColumnName(fieldName);
        if (columnName == null && keyPersistentField != null) {
            columnName = keyPersistentField.getColumnName(fieldName);
        }
        return columnName;
    }

    /**
     * Collects children, grandchildren and so on into a HashSet, so order is not kept; a leaf type
     * returns an empty set.
     */
    public Collection<NodeEntityPersistentType> getChildTypesRecursive() {
        Set<NodeEntityPersistentType> allTypes = new HashSet<>();
        allTypes.addAll(childTypes);
        for (NodeEntityPersistentType currentChild : childTypes) {
            allTypes.addAll(currentChild.getChildTypesRecursive());
        }
        return allTypes;
    }

    public void setIndexes(List<IndexType> indexes) {
        this.indexes = indexes;
    }

    public List<IndexType> getIndexes() {
        return indexes;
    }

    @Override
    public List<PersistentField> getAllFields() {
        List<PersistentField> fields = new ArrayList<>();
        // Own fields come first, then the ancestors' fields, nearest first; e.g. C under B under A
        // gives C's, then B's, then A's fields.
        fields.addAll(super.getFields());
        if (parent != null) {
            fields.addAll(parent.getAllFields());
        }
        return fields;
    }

    @Override
    public String toString() {
        return "NodeEntityPersistentType{" +
                "beanName='" + getTypeName() + '\'' +
                '}';
    }
}
