/*
 * Builds a GraphSetTypeMarshaller for persistent types named "setType" by asking another
 * TypeMarshallerFactory for the marshaller of the set's value type and wrapping it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class GraphSetTypeMarshallerFactory implements TypeMarshallerFactory
{
    private TypeMarshallerFactory typeMarshallerFactory;

    public GraphSetTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory)
    {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType)
    {
        CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
        // Element marshalling is delegated to whatever the injected factory creates for the value
        // type, so a set's elements support exactly the types that factory handles.
        TypeMarshaller collectionTypeMarshaller = typeMarshallerFactory
                .create(collectionPersistentType.getValueType());
        return new GraphSetTypeMarshaller(collectionTypeMarshaller);
    }

    @Override
    public boolean accepts(PersistentType persistentType)
    {
        return "setType".equals(persistentType.getName());
    }
}
