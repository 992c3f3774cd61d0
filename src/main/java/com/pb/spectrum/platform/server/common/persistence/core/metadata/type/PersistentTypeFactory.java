/*
 * Contract for turning a reflected type into metadata; accepts reports whether create handles that
 * type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import java.lang.reflect.Type;

public interface PersistentTypeFactory {

    PersistentType create(String schema, Type type);

    boolean accepts(Type type);
}
