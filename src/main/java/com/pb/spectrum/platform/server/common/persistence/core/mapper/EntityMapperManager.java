package com.pb.spectrum.platform.server.common.persistence.core.mapper;

/**
 * Hands out EntityMapper instances keyed by schema and entity class.
 */
public interface EntityMapperManager {
	
	/**
	 * Get the EntityMapper for a given class.
	 * 
	 * @param schema the schema
	 * @param objectClass the entity class
	 * @return an entity mapper
	 */
	EntityMapper getEntityMapper(String schema, Class<?> objectClass)
			throws MapperValidationException;
	
	void clear();
	
}
