package com.pb.spectrum.api.persistence;

/**
 * Thrown when an entity cannot be mapped, stored, read or queried.
 */
public class PersistenceException extends RuntimeException {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
