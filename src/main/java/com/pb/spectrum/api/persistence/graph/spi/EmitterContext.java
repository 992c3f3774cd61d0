package com.pb.spectrum.api.persistence.graph.spi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of an emitted statement.
 */
public class EmitterContext {

	private final Map<String, Object> parameters = new LinkedHashMap<>();

	/** adds a value, and returns the name of its parameter */
	public String parameter(Object value) {
		String name = "p" + parameters.size();
		parameters.put(name, value);
		return name;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
