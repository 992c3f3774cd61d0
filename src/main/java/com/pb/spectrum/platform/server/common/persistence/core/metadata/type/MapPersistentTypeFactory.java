/*
 * Resolves parameterized Map types into MapPersistentType by handing the key and value type
 * arguments back to a delegate factory. The delegate must be set before create is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class MapPersistentTypeFactory implements PersistentTypeFactory {

    private PersistentTypeFactory persistentTypeFactory;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PersistentType create(String schema, Type type) {
        ParameterizedType parameterizedType = (ParameterizedType) type;
        // Argument 0 is the key and argument 1 the value; e.g. Map<String, List<Foo>> resolves
        // String and then List<Foo>, each through the delegate.
        Type keyType = parameterizedType.getActualTypeArguments()[0];
        PersistentType keyPersistentType = persistentTypeFactory.create(schema, keyType);
        Type valueType = parameterizedType.getActualTypeArguments()[1];
        PersistentType valuePersistentType = persistentTypeFactory.create(schema, valueType);

        return new MapPersistentType((Class) parameterizedType.getRawType(), keyPersistentType, valuePersistentType);
    }

    @Override
    public boolean accepts(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            // Any Map subtype qualifies, e.g. HashMap<K,V>; a raw Map without type arguments is a
            // Class, not a ParameterizedType, and is refused.
            return Map.class.isAssignableFrom((Class) parameterizedType.getRawType());
        }
        return false;
    }
}
