/*
 * Marker metadata for classes stored as JSON: it holds only the class and reports the type name
 * jsonBeanType.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class JsonBeanPersistentType extends PersistentType {

    public static final String TYPE_NAME = "jsonBeanType";

    public JsonBeanPersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
