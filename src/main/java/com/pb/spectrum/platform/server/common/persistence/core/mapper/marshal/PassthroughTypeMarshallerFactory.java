/*
 * Serves every persistent type that reports itself primitive with the same identity marshaller, so
 * such values reach the graph as they are.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class PassthroughTypeMarshallerFactory implements TypeMarshallerFactory {

    /**
     * Created once in the constructor and returned for every accepted type, which works only
     * because the marshaller is stateless.
     */
    private TypeMarshaller typeMarshaller;

    public PassthroughTypeMarshallerFactory() {
        this.typeMarshaller = new PassthroughTypeMarshaller();
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        return this.typeMarshaller;
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Only the primitive flag is checked; the type's name and class are ignored.
        return persistentType.isPrimitiveType();

    }
}
