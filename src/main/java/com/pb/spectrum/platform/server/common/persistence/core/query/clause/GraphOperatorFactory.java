/*
 * Contract for every clause converter: turn one query clause for a node entity type into a graph
 * operator, passing the parameter lists, relationship set and alias factory along so nested
 * conversions share them.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.List;
import java.util.Set;

public interface GraphOperatorFactory {
    Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues,
                    Set<GraphRelationship> relationships, AliasFactory aliasFactory);
}
