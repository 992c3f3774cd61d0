/*
 * Orders, skips and limits the rows that a statement returns.
 */
package com.pb.spectrum.api.persistence.graph.query;

public interface Return extends GraphStatement {

	Return orderBy(OrderBy... orderBys);

	Return skip(int skip);

	Return limit(long limit);
}
