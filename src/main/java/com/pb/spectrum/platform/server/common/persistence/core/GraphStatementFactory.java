/*
 * Declares how technology-neutral Select, AggregateSelect, Update and Delete statements, or a
 * schema, type and key map, become GraphStatements. GraphSupport calls the create methods,
 * createDelete and createDeleteForUpdate.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.List;
import java.util.Map;

/**
 * Creates graph statements from technology neutral statements, keeping
 * query language specific processing behind this abstraction.
 */
public interface GraphStatementFactory {

	GraphStatement create(Select select);

	GraphStatement create(AggregateSelect aggregateSelect);

	/**
	 * One Update can become several statements, so a list is returned; GraphSupport runs them in
	 * list order.
	 */
	List<GraphStatement> create(Update update);

	GraphStatement create(Delete delete);

	GraphStatement createDelete(String schema, Class<?> type, Map<String, Object> keys);

	/**
	 * GraphSupport.save treats a null result as nothing to delete before saving.
	 */
	GraphStatement createDeleteForUpdate(String schema, Class<?> type, Map<String, Object> keys);

	GraphStatement buildExistsStatement(List<String> fieldNames, Map<String, Object> keys, NodeEntityPersistentType nodePersistentType);
}
