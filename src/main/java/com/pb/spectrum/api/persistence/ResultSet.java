package com.pb.spectrum.api.persistence;

import java.util.List;

/**
 * The results of a query, read once.
 */
public interface ResultSet<T> extends Iterable<T> {

	List<T> asList() throws PersistenceException;

	T getOne() throws PersistenceException;
}
