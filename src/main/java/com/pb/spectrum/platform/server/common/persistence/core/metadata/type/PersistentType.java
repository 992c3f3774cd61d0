/*
 * Base metadata for a persistable type: it records the Java class and exposes kind predicates that
 * all default to false, so each subclass answers true only for its own kind and supplies a name.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public abstract class PersistentType {
    /**
     * Protected, so subclasses can read the class directly.
     */
    protected Class<?> type;

    protected PersistentType(Class<?> type) {
        this.type = type;
    }

    public abstract String getName();

    public boolean isCollectionType() {
        return false;
    }

    public boolean isSchemaType() {
        return false;
    }

    public boolean isPrimitiveType() {
        return false;
    }

    public boolean isJavaBeanType() {
        return false;
    }

    public boolean isRelationshipEntityType() {
        return false;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PersistentType{" +
                "type=" + type +
                '}';
    }
}
