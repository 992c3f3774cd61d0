/*
 * Creates the field marshaller for a persistent field and reports through accepts whether it
 * handles that field.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

public interface FieldMarshallerFactory {

	FieldMarshaller createFieldMarshaller(PersistentField persistentField);
	
	boolean accepts(PersistentField persistentField);
	
}
