/*
 * Builds NodeEntityPersistentType metadata for @NodeEntity classes, raw or parameterized, and
 * caches each result by class in the inherited persistentTypeMap. For a class it first builds the
 * nearest entity ancestor, then the key field. It then registers a placeholder type before
 * creating fields, so a later create call for the same class returns the placeholder instead of
 * building it again. Indexes are then resolved from @Indexes against the new fields and key.
 * Finally a GraphSchema is built, so graphSchemaFactory must be set before any create call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PrimitiveKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphSchemaFactory;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class NodeEntityPersistentTypeFactory extends JavaBeanPersistentTypeFactory {

    private GraphSchemaFactory graphSchemaFactory;

    public void setGraphSchemaFactory(GraphSchemaFactory graphSchemaFactory) {
        this.graphSchemaFactory = graphSchemaFactory;
    }

    @Override
    public PersistentType create(String schema, Type type) {
        Class<?> typeClass;
        if (type instanceof ParameterizedType) {
            // For a parameterized entity type the raw class is used, so Foo<A> and Foo<B> share
            // one cached type.
            typeClass = (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof Class<?>) {
            typeClass = (Class<?>) type;
        } else {
            throw  new IllegalArgumentException("Unsupported entity persistent type: " + type);
        }
        try {
            // A cache hit returns the existing type, which may still be under construction.
            PersistentType persistentType = persistentTypeMap.get(typeClass);
            if (persistentType != null) {
                return persistentType;
            }
            // The ancestor is built before this type, so the constructor below can register this
            // type as its child.
            NodeEntityPersistentType parentType = getEntityParent(schema, typeClass);
            NodeEntity nodeEntityAnnotation = typeClass.getAnnotation(NodeEntity.class);
            String table = !nodeEntityAnnotation.name().isEmpty() ? nodeEntityAnnotation.name() : typeClass.getSimpleName();

            // The key may come from a superclass; see createKeyField.
            KeyPersistentField keyPersistentField = createKeyField(schema, typeClass);
            List<String> subTypeNames = new ArrayList<>();
            findSubTypeNames(typeClass, subTypeNames);
            // create placeholder
            NodeEntityPersistentType nodeEntityPersistentType = new NodeEntityPersistentType(typeClass,
                    schema,
                    table,
                    subTypeNames,
                    new ArrayList<>(),
                    parentType,
                    keyPersistentField,
                    null,
                    nodeEntityAnnotation.readOnly());
            // Registered before the fields are built, so recursive create calls for this class
            // stop at the cache check above.
            persistentTypeMap.put(typeClass, nodeEntityPersistentType);

            // The prefix arguments are null here, unlike the composite-key case.
            List<PersistentField> fields = createPersistentFields(schema, typeClass, null, null);
            fields.forEach(nodeEntityPersistentType::addPersistentField);

            // indexes processing
            List<IndexType> indexes = createIndexes(typeClass, table, keyPersistentField, fields);
            nodeEntityPersistentType.setIndexes(indexes);

            // Built last, once fields and indexes are in place, with a fresh AliasFactory each
            // time.
            GraphSchema graphSchema = graphSchemaFactory.create(nodeEntityPersistentType, new AliasFactory());
            nodeEntityPersistentType.setGraphSchema(graphSchema);
            return nodeEntityPersistentType;
        } catch (Exception e) {
            // Any failure, including an unresolved index field, is rethrown as
            // PersistenceException, and the placeholder stays in the cache.
            throw new PersistenceException(e);
        }
    }

    private KeyPersistentField createKeyField(String schema, Class<?> typeClass) throws InstantiationException, IllegalAccessException {
        List<Field> fields = findFields(typeClass);
        Field idField = findIdField(fields);

        if (idField == null) {
            Class<?> superClass = typeClass.getSuperclass();
            if (superClass.equals(Object.class)) {
                return null;
            } else {
                return createKeyField(schema, superClass);
            }
        } else {
            // Composite when the id field's class is marked @CompositeId.
            boolean isCompound = idField.getType().getAnnotation(CompositeId.class) != null;
            Property propertyAnnotation = idField.getAnnotation(Property.class);
            String fieldName = idField.getName();
            // The column comes from a non-empty @Property name, otherwise the field name; e.g.
            // @Property(name="") on id gives column id.
            String columnName = propertyAnnotation != null && !propertyAnnotation.name().isEmpty() ? propertyAnnotation.name() : fieldName;

            if (isCompound) {
                // The composite's parts are built from the id class's fields, with the id field
                // and column names passed along.
                List<PersistentField> persistentFields = createPersistentFields(schema, idField.getType(), fieldName, columnName);
                PersistentType persistentType = new CompositeKeyPersistentType(idField.getType(), null, schema, persistentFields);
                return new CompositeKeyPersistentField(fieldName,
                        columnName,
                        false,
                        idField,
                        persistentType,
                        null,
                        persistentFields);
            } else {
                // A simple key's type comes from the delegate, and autoGenerate is taken from its
                // @Id.
                PersistentType persistentType = persistentTypeFactory.create(schema, idField.getType());
                Id idAnnotation = idField.getAnnotation(Id.class);
                return new PrimitiveKeyPersistentField(fieldName,
                        columnName,
                        false,
                        idField,
                        persistentType,
                        null,
                        idAnnotation.autoGenerate());
            }
        }
    }

    private NodeEntityPersistentType getEntityParent(String schema, Class<?> clazz) {
        Class<?> parent, current = clazz;
        // We keep going up the parenting hierarchy till we find an @NodeEntity annotated class OR Object
        while (!Object.class.equals((parent = current.getSuperclass())) && parent.getAnnotation(NodeEntity.class) == null) {
            current = parent;
        }
        // loop termination conditions at this point
        // our parent is Object OR our parent is @NodeEntity
        NodeEntityPersistentType parentType = null;
        if (!Object.class.equals(parent)) {
            // Goes through create, so the ancestor is cached and shared by all its subclasses.
            parentType = (NodeEntityPersistentType) create(schema, parent);
        }
        return parentType;
    }

    @Override
    public boolean accepts(Type type) {
        // Unlike the plain bean factory, this accepts parameterized types when their raw class is
        // annotated.
        if (type instanceof ParameterizedType) {
            Class<?> typeClass = (Class<?>) ((ParameterizedType) type).getRawType();
            NodeEntity nodeEntityAnnotation = typeClass.getAnnotation(NodeEntity.class);
            return nodeEntityAnnotation != null;
        } else if (type instanceof Class<?>) {
            Class<?> typeClass = (Class<?>) type;
            NodeEntity nodeEntityAnnotation = typeClass.getAnnotation(NodeEntity.class);
            return nodeEntityAnnotation != null;
        }
        return false;
    }

    private Field findIdField(List<Field> fields) {
        List<Field> idFields = fields.stream().filter(field -> field.getAnnotation(Id.class) != null).collect(Collectors.toList());
        if (idFields.size() > 1) {
            throw new PersistenceException("Persistent classes can only have a single @Id field");
        }
        return idFields.size() == 1 ? idFields.get(0) : null;
    }

    private List<IndexType> createIndexes(Class<?> typeClass, String table, KeyPersistentField keyPersistentField, List<PersistentField> persistentFields) {
        List<IndexType> indexes = new ArrayList<>();
        Indexes indexesAnnotation = typeClass.getAnnotation(Indexes.class);
        if (indexesAnnotation == null) {
            return indexes;
        }
        Index[] indexAnnotations = indexesAnnotation.value();
        if (indexAnnotations.length == 0) {
            return indexes;
        }

        for (Index index : indexAnnotations) {
            List<PersistentField> indexPersistentFields = new ArrayList<>();
            for (String fieldName : index.fields()) {
                // A name that neither the key nor the fields resolve throws
                // IllegalArgumentException.
                PersistentField persistentField = getPersistentField(fieldName, keyPersistentField, persistentFields);
                indexPersistentFields.add(persistentField);
            }

            indexes.add(new IndexType(table, indexPersistentFields, index.unique()));
        }

        return indexes;
    }

    private PersistentField getPersistentField(String fieldName, KeyPersistentField keyPersistentField, List<PersistentField> persistentFields) {
        // The key is matched first, by its field name.
        if (keyPersistentField != null && keyPersistentField.getFieldName().equals(fieldName)) {
            return keyPersistentField;
        }

        for (PersistentField persistentField : persistentFields) {
            if (persistentField.getFieldName().equals(fieldName)) {
                return persistentField;
            }

            // Once the scan reaches a relationship field, a dotted path like owner.id is resolved
            // by its first segment, owner, so the index covers that relationship field; the
            // segment has no dot, so the recursion ends.
            if (persistentField instanceof RelationshipField && fieldName.contains(".")) {
                StringTokenizer tokenizer = new StringTokenizer(fieldName, ".");
                String relatedFieldName = tokenizer.nextToken();
                return getPersistentField(relatedFieldName, keyPersistentField, persistentFields);
            }
        }

        throw new IllegalArgumentException("Unable to find persistent field for field name: " + fieldName);
    }
}
