/*
 * Map metadata: the collection base holds the raw map class and the value type, and this class
 * adds the resolved key type, e.g. a String key and a Foo value for Map<String, Foo>.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class MapPersistentType extends CollectionPersistentType {

    public static final String TYPE_NAME = "mapType";

    private PersistentType keyType;

    public MapPersistentType(Class<?> type, PersistentType keyType, PersistentType valueType) {
        super(type, valueType);
        this.keyType = keyType;
    }

    public PersistentType getKeyType() {
        return keyType;
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
