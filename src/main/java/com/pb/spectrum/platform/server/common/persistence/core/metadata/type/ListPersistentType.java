/*
 * Collection metadata for list-like types: it passes the container type and the resolved element
 * type to the collection base and reports listType.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.Type;

public class ListPersistentType extends CollectionPersistentType {

    public static final String TYPE_NAME = "listType";

    public ListPersistentType(Type type, PersistentType valueType) {
        super(type, valueType);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
