/*
 * A filtered delete that also carries a maximum number of results.
 */
package com.pb.spectrum.api.persistence.query;

public interface Delete extends Filterable {

	void setMaxResults(int maxResults);

	int getMaxResults();
}
