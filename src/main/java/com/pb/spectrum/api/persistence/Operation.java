package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Filterable;

/**
 * An operation of an update statement.
 */
public abstract class Operation {

	/**
	 * Sets, increments or adds a value to a field.
	 */
	public static class ValueOperation extends Operation {

		private final String name;
		private final Object value;

		public ValueOperation(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public int getBindMarkerCount() {
			return Filterable.BIND_MARKER.equals(value) ? 1 : 0;
		}
	}
}
