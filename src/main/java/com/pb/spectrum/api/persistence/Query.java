package com.pb.spectrum.api.persistence;

/**
 * A query that is ready to run.
 */
public interface Query<T> {

	ResultSet<T> execute() throws PersistenceException;

	void close();
}
