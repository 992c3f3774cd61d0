/*
 * Declares how stored entities are linked by edges of a named type, and how those links are read,
 * counted and removed. Each end of a link can be named by entity class and key, by the entity
 * object, or by a label with its key property's name and value. The relate overloads mix these
 * forms and can attach any number of properties to the new edge.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

/**
 * Relates stored entities by named relationship types.
 */
public interface RelationshipManager {

	void relate(Class<?> fromType, Object fromKey, String type, Class<?> toType, Object toKey, RelationshipProperty... properties);

	void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties);

	void relate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity, RelationshipProperty... properties);

	void relate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties);

	void unrelate(Class<?> fromType, Object fromKey, String type, Class<?> toType, Object toKey);

	void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity);

	void unrelate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey);

	void unrelate(Object fromEntity, String type, Object toEntity);

	/**
	 * Takes no target, so it names every edge of the type from the entity.
	 */
	void unrelate(Object fromEntity, String type);

	/**
	 * The direction chooses whether the entity's outgoing edges, its incoming edges, or both are
	 * meant.
	 */
	void unrelate(Object entity, String type, Direction direction);

	/**
	 * Names the start vertex only by label and key property, so it needs no entity object.
	 */
	void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type);

	<T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType);

	<T> ResultSet<T> findRelated(Class<?> fromType, Object fromKey, String type, Class<T> toType);

	/**
	 * Counts the entities related to this one over edges of the type whose vertices carry the
	 * label.
	 */
	long countRelated(Object entity, String type, String label);
}
