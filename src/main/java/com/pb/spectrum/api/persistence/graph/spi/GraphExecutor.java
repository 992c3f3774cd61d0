package com.pb.spectrum.api.persistence.graph.spi;

/**
 * Runs commands in the current transaction, or else in a transaction of their own.
 */
public interface GraphExecutor {

	/**
	 * Work done here rolls back with the caller's transaction when one is open.
	 */
	void execute(Command command);
}
