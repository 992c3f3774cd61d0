/*
 * Static helpers for graph mapping. They decide whether a persistent field is stored as a
 * relationship instead of a vertex property. They also build schema_type labels, unwrap collection
 * element types, look up fields, and build path strings of the form from:[rel]:to. The shared
 * propertyClasses set, filled once in the static block, lists the Java types treated as plain
 * properties.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JavaBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.clause.GraphRelationship;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to provide non-Cypher support for graph specific
 * processing
 */
public class GraphUtil {

	private static final String UNDERSCORE = "_";
	
	/**
	 * Holds both primitive and boxed forms, because a field's type may be either.
	 */
	private static Set<Class<?>> propertyClasses;
	static {
		propertyClasses = new HashSet<>();
		propertyClasses.add(String.class);
		propertyClasses.add(int.class);
		propertyClasses.add(Integer.class);
		propertyClasses.add(long.class);
		propertyClasses.add(Long.class);
		propertyClasses.add(float.class);
		propertyClasses.add(Float.class);
		propertyClasses.add(double.class);
		propertyClasses.add(Double.class);
		propertyClasses.add(boolean.class);
		propertyClasses.add(Boolean.class);
		propertyClasses.add(Date.class);	
		propertyClasses.add(byte[].class);
	}
	
	public static boolean isRelationship(PersistentField persistentField) {
		assert persistentField != null : "persistentField cannot be null";
		PersistentType persistentType = persistentField.getPersistentType();
		if (persistentType.isCollectionType()) {
			persistentType = ((CollectionPersistentType)persistentType).getValueType();
		}			
		Class<?> type = persistentType.getType();
		Field field = persistentField.getField();
		return !propertyClasses.contains(type) && field.getAnnotation(Id.class) == null
				&& (field.getAnnotation(Property.class) != null || field.getAnnotation(Relationship.class) != null);
		}

	public static String createLabel(SchemaPersistentType schemaPersistentType) {
		return createLabel(schemaPersistentType.getSchema(), schemaPersistentType.getTypeName());
	}

	/**
	 * The type's own label comes first, then one per subtype name, all with the same schema. For
	 * example, schema "s", type "A" and subtypes ["B"] give ["s_A", "s_B"].
	 */
	public static List<String> createLabels(SchemaPersistentType schemaPersistentType) {
		List<String> labels = new ArrayList<>();
		labels.add(createLabel(schemaPersistentType));
		schemaPersistentType.getSubTypeNames().forEach(typeName -> labels.add(createLabel(schemaPersistentType.getSchema(), typeName)));
		return labels;
	}

	/**
	 * For example, "crm" and "Customer" give "crm_Customer".
	 */
	public static String createLabel(String schema, String tableName) {
		return schema + UNDERSCORE + tableName;
	}
	
	/**
	 * Unwraps only one level of collection.
	 */
	public static PersistentType findType(PersistentType persistentType) {
		if (persistentType.isCollectionType()) {
			return ((CollectionPersistentType)persistentType).getValueType();
		}
		return persistentType;
	}	

	/**
	 * If direct lookup fails and the type is named "entityType", the search falls back to the key
	 * field. The cast means such a type must be a NodeEntityPersistentType.
	 */
	public static PersistentField findField(JavaBeanPersistentType persistentType, String fieldName) {
		PersistentField persistentField = persistentType.getPersistentField(fieldName);
		if (persistentField == null && "entityType".equals(persistentType.getName())) {
			NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType)persistentType;
			return nodeEntityPersistentType.getKeyPersistentField().findField(fieldName);
		}
		return persistentField;
	}
	
	/**
	 * For example, "A", "KNOWS" and "B" give "A:[KNOWS]:B".
	 */
	public static String createRelationship(String fromSchemaEntity, String relationship, String toSchemaEntity) {
		return fromSchemaEntity + ":[" + relationship + "]:" + toSchemaEntity;
	}
	
	/**
	 * Builds the same format as the three-argument overload, in two steps.
	 */
	public static String createRelationship(GraphRelationship relationship) {
		String elementPath = addRelationship(relationship.getFromEntity(), relationship.getRelationship());
		return addVertex(elementPath, relationship.getToEntity());
	}
	
	public static String addVertex(String elementPath, String vertex) {
		return elementPath + vertex;
	}
	
	public static String addRelationship(String elementPath, String relationship) {
		return elementPath + ":[" + relationship + "]:";
	}
}
