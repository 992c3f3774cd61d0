package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Filterable;

/**
 * A bulk update of the entities that its where clause matches.
 */
public interface Update extends Filterable {

	Update set(String name, Object value);

	Update increment(String name, Number value);

	Update add(String name, Object value);
}
