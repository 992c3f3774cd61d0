package com.pb.spectrum.api.persistence.graph.query;

/**
 * A value that a statement passes on or returns.
 */
public interface Result {

	/** the same value under a name */
	Result as(String name);
}
