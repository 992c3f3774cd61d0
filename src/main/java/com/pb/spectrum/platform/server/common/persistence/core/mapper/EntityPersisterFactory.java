/*
 * Builds the entity persister that loads and stores a given node entity type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

public interface EntityPersisterFactory {
	
	EntityPersister create(NodeEntityPersistentType persistentType);

}
