/*
 * Builds the marshaller for persistent types named "mapType". The type is treated as a collection
 * type, and the Java class of its value type selects a string converter from the shared
 * TypeConverterFactory. That converter is handed to a new GraphMapTypeMarshaller. accepts and
 * create work as a pair, because create casts without checking.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert.TypeConverter;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

@SuppressWarnings("unchecked")
public class GraphMapTypeMarshallerFactory implements TypeMarshallerFactory
{
    private TypeConverterFactory typeConverterFactory;

    public GraphMapTypeMarshallerFactory(TypeConverterFactory typeConverterFactory)
    {
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType)
    {
        // The cast throws ClassCastException if a type named "mapType" is not a
        // CollectionPersistentType, since accepts checks only the name.
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
        // Only the value type is looked up. If its class has no registered converter, get throws
        // PersistenceException here, when the marshaller is created rather than when a map is
        // saved.
        TypeConverter typeConverter = typeConverterFactory.get(collectionPersistentType
                .getValueType().getType());
        return new GraphMapTypeMarshaller(typeConverter);
    }

    @Override
    public boolean accepts(PersistentType persistentType)
    {
        return "mapType".equals(persistentType.getName());
    }
}
