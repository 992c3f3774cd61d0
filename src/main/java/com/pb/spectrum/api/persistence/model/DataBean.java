package com.pb.spectrum.api.persistence.model;

import java.util.Map;
import java.util.Objects;

/**
 * A bean whose data is described by a schema of its own: name to type name ("string", "integer", "long",
 * "float", "double", "boolean", "date", "time", "datetime", "bigdecimal", "byte[]" or "json").
 * Subclasses keep the (schema, data) constructor.
 */
public class DataBean {

	private final Map<String, String> schema;
	private final Map<String, Object> data;

	public DataBean(Map<String, String> schema, Map<String, Object> data) {
		this.schema = schema;
		this.data = data;
	}

	public Map<String, String> getSchema() {
		return schema;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataBean && schema.equals(((DataBean) o).schema) && data.equals(((DataBean) o).data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schema, data);
	}

	@Override
	public String toString() {
		return "DataBean" + data;
	}
}
