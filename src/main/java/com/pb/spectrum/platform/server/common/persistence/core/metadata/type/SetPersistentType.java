/*
 * A collection persistent type for sets that passes the class and element type to
 * CollectionPersistentType and reports the name "setType".
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class SetPersistentType extends CollectionPersistentType {

    public static final String TYPE_NAME = "setType";
    
    public SetPersistentType(Class<?> type, PersistentType valueType) {
        super(type, valueType);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
