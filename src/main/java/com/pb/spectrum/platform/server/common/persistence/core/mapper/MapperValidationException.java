package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;

/**
 * This class represents an exception raised when an entity mapper
 * cannot be created.
 */
public class MapperValidationException extends PersistenceException {

	/**
	 * Create mapper validation exception
	 * 
	 * @param       message the exception message
	 */
	public MapperValidationException(String message) {
		super(message);
	}

	/**
	 * Create mapper validation exception
	 * 
	 * @param       cause the cause of the exception
	 */
	public MapperValidationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Create validation exception.
	 * 
	 * @param message the exception message
	 * @param cause the cause of the exception
	 */
	public MapperValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
