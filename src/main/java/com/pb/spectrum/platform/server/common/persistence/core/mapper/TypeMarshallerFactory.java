/*
 * Creates a type marshaller for a persistent type and reports through accepts whether it supports
 * that type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public interface TypeMarshallerFactory {

	TypeMarshaller create(PersistentType persistentType);
	
	boolean accepts(PersistentType persistentType);

}
