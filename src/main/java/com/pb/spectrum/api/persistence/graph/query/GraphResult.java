package com.pb.spectrum.api.persistence.graph.query;

import java.util.List;

/**
 * The rows that a graph statement returned, by column alias.
 */
public interface GraphResult {

	/**
	 * True when no row came back; getOne then gives null for every alias.
	 */
	boolean isEmpty();

	String getFirstAlias();

	/** the value of the column in the first row, or null */
	<T> T getOne(String alias, Class<T> type);

	/** the values of the column in all rows, the elements of list values included */
	<T> List<T> get(String alias, Class<T> type);
}
