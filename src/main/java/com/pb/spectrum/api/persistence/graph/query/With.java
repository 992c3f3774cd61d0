package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Edge;

public interface With {

	Return returnValue(Result... results);

	/** relates the two aliases by the edge, once */
	GraphStatement merge(String fromAlias, String edgeAlias, String toAlias, Edge edge);

	With orderByWith(OrderBy... orderBys);

	With skipWith(int skip);

	With limitWith(int limit);
}
