/*
 * Accepts only persistent types named exactly "enumType" and gives each one its own
 * EnumTypeMarshaller.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class EnumTypeMarshallerFactory implements TypeMarshallerFactory
{
    @Override
    public TypeMarshaller create(PersistentType persistentType)
    {
        // A new instance is made each call because the marshaller keeps the persistent type it
        // must call valueOf on.
        return new EnumTypeMarshaller(persistentType);
    }

    @Override
    public boolean accepts(PersistentType persistentType)
    {
        // The constant is on the left, so a null type name yields false instead of throwing.
        return "enumType".equals(persistentType.getName());
    }
}
