/*
 * Declares the operations that save, delete, bulk-change and load entities of a persistent type.
 * Each operation runs against a graph passed in by the caller rather than one held by the
 * persister, and reading turns an existing vertex back into an object.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.List;

public interface EntityPersister {

	boolean exists(Object obj, Graph graph);
	
	void create(Object obj, Graph graph);
	
	void update(Object obj, Graph graph);
	
	void delete(Object key, Graph graph);
	
	void bulkDelete(DeleteStatement deleteStatement, Graph graph);
	
	void bulkUpdate(UpdateStatement updateStatement, Graph graph);
	
	void batchUpdate(List<UpdateStatement> updateStatements, Graph graph);
	
	Object find(Object key, Graph graph);
	
	Object read(Vertex vertex, Graph graph);
	
}
