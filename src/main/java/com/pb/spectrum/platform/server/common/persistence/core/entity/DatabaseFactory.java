/*
 * Declares a source that hands out a database object of type E.
 */
package com.pb.spectrum.platform.server.common.persistence.core.entity;

public interface DatabaseFactory<E> {
	public E getDatabase();
}
