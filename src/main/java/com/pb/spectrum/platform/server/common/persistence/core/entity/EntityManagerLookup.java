/*
 * Declares a lookup of an existing entity manager by schema name.
 */
package com.pb.spectrum.platform.server.common.persistence.core.entity;

import com.pb.spectrum.api.persistence.EntityManager;

public interface EntityManagerLookup {

	public EntityManager findEntityManager(String schema);
	
}
