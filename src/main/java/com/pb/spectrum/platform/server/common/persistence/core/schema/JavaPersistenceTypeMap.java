/*
 * Maps a persistent field to a type name given as a string.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

public interface JavaPersistenceTypeMap {

    String getType(PersistentField persistentField);

}
