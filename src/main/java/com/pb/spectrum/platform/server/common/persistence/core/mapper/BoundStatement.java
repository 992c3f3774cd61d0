package com.pb.spectrum.platform.server.common.persistence.core.mapper;

/**
 * Binds values to positional parameters by index.
 */
public interface BoundStatement {

	/**
	 * Bind a value to a parameter
	 */
	void setValue(int i, Object value);
	
}
