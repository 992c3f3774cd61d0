package com.pb.spectrum.api.persistence;

/**
 * Creates the entity manager of a schema.
 */
public interface EntityManagerFactory {

	EntityManager createEntityManager(String schema);
}
