/*
 * Supplies BigDecimal type marshallers; each create call returns a new
 * GraphBigDecimalTypeMarshaller whatever type is passed in.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.math.BigDecimal;

public class GraphBigDecimalTypeMarshallerFactory implements TypeMarshallerFactory {
    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        return new GraphBigDecimalTypeMarshaller();
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Both checks must pass, so a BigDecimal-compatible type that is not marked primitive is
        // refused.
        return persistentType.isPrimitiveType()
                && BigDecimal.class.isAssignableFrom(persistentType.getType());
    }
}
