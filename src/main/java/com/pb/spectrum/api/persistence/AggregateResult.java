package com.pb.spectrum.api.persistence;

import java.util.Map;

/**
 * One row of an aggregate select: each value under the name that it was given.
 */
public class AggregateResult {

	private final Map<String, Object> values;

	public AggregateResult(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String name) {
		return values.get(name);
	}

	@Override
	public String toString() {
		return "AggregateResult" + values;
	}
}
