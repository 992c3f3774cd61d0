/*
 * Starts graph statements, either as a pattern match or as a named procedure call with parameters.
 */
package com.pb.spectrum.api.persistence.graph.query;

public interface GraphStatementBuilder {

	Match match(VertexCriteria... criteria);

	GraphStatement call(String procedure, Parameter... parameters);
}
