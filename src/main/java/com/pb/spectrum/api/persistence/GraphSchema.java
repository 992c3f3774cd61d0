package com.pb.spectrum.api.persistence;

import java.util.List;
import java.util.Map;

/**
 * The graph shape of an entity type: its vertex and the edges that lead from it.
 */
public interface GraphSchema {

	SchemaVertex getVertex();

	Map<String, String> getRelationshipNames();

	List<GraphTransition> getTransitions(boolean includeReferences);
}
