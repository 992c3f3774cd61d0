/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * The rows that a statement returned, with nodes and relationships read into vertices and edges.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.query.GraphAggregateResult;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmbeddedGraphResult implements GraphResult, GraphAggregateResult {

	private final List<String> columns;
	private final List<Map<String, Object>> rows;

	EmbeddedGraphResult(List<String> columns, List<Map<String, Object>> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public String getFirstAlias() {
		return columns.isEmpty() ? null : columns.get(0);
	}

	@Override
	public <T> T getOne(String alias, Class<T> type) {
		return rows.isEmpty() ? null : type.cast(rows.get(0).get(alias));
	}

	@Override
	public <T> List<T> get(String alias, Class<T> type) {
		List<T> values = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Object value = row.get(alias);
			if (value instanceof Collection) {
				((Collection<?>) value).forEach(element -> values.add(type.cast(element)));
			} else if (value != null) {
				values.add(type.cast(value));
			}
		}
		return values;
	}

	@Override
	public Iterator<Map<String, Object>> iterator() {
		return rows.iterator();
	}

	@Override
	public String toString() {
		return rows.toString();
	}
}
