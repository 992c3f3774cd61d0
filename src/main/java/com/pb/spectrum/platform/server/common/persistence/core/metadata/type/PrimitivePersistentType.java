/*
 * Marks a plain Java class as a primitive persistent type that reports isPrimitiveType true and
 * the fixed name "primitiveType".
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class PrimitivePersistentType extends PersistentType {

    public static final String TYPE_NAME = "primitiveType";

    public PrimitivePersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public boolean isPrimitiveType() {
        return true;
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
