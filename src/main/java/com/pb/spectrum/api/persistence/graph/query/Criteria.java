package com.pb.spectrum.api.persistence.graph.query;

/**
 * A step of a match pattern.
 */
public abstract class Criteria {

	private final String alias;

	Criteria(String alias) {
		this.alias = alias;
	}

	/** the alias, or null */
	public String getAlias() {
		return alias;
	}

	/** a pattern that starts at a vertex with these labels */
	public static VertexCriteria match(String alias, String... labels) {
		return new VertexCriteria(null, alias, labels);
	}
}
