/*
 * A filtered select with its field list, a result cap, a skip count and field orderings.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.List;

public interface Select extends Filterable {

	List<String> getFields();

	void setMaxResults(int maxResults);

	void setSkipResults(int skipResults);

	Select orderBy(String fieldName);

	Select orderBy(String fieldName, boolean ascending);
}
