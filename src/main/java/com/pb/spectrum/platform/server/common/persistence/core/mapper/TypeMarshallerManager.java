/*
 * Adds to the type marshaller factory contract a way to register a marshaller for a given
 * persistent type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public interface TypeMarshallerManager extends TypeMarshallerFactory{

	void put(PersistentType persistentType, TypeMarshaller marshaller);
	
}
