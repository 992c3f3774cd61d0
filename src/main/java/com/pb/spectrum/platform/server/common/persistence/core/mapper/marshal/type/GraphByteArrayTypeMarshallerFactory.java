/*
 * Supplies a new GraphByteArrayTypeMarshaller on every create call, whatever type is passed.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class GraphByteArrayTypeMarshallerFactory implements TypeMarshallerFactory {
    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        return new GraphByteArrayTypeMarshaller();
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Only the Java class is checked, not isPrimitiveType, so any persistent type whose class
        // is byte[] is accepted.
        return byte[].class.isAssignableFrom(persistentType.getType());
    }
}
