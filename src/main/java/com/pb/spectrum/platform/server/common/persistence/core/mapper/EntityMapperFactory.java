package com.pb.spectrum.platform.server.common.persistence.core.mapper;

/**
 * Builds an EntityMapper for one entity class within a named graph (schema). Throws
 * MapperValidationException when the mapper cannot be built.
 */
public interface EntityMapperFactory {
	
	/**
	 * Create entity mapper for the specified class.
	 * 
	 * @param schema     the graph name
	 * @param objectClass        the mapped entity class
	 * @return                   the entity mapper for the class
	 * @throws                   validation exception thrown if mapper creation fails
	 */
	EntityMapper createEntityMapper(String schema, Class objectClass) 
			throws MapperValidationException;
	
}
