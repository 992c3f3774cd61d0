/*
 * Dispatches each clause to the converter registered for its exact runtime class. This lets it act
 * as the delegate of composite conversion, routing every clause in a tree to the matching factory.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphOperatorFactoryImpl extends AbstractGraphOperatorFactory implements GraphOperatorFactory {
    /**
     * Keyed by concrete clause class, and getClass is used for lookup, so a subclass of a
     * registered clause type is not found. The map is empty until one is set, so until then every
     * non-null clause throws.
     */
    private Map<Class<? extends Clause>, GraphOperatorFactory> clauseFactoryMap = new HashMap<>();

    public GraphOperatorFactoryImpl() {
    }

    public void setClauseFactoryMap(Map<Class<? extends Clause>, GraphOperatorFactory> clauseFactoryMap) {
        // The given map is stored as it is and replaces the default one.
        this.clauseFactoryMap = clauseFactoryMap;
    }

    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        // A null clause yields a null operator rather than an error.
        if (clause == null) {
            return null;
        }
        GraphOperatorFactory clauseFactory = clauseFactoryMap.get(clause.getClass());
        if (clauseFactory == null) {
            throw new PersistenceException("Unsupported query clause: " + clause);
        }
        return clauseFactory.create(entityType, clause, parameterNames, parameterValues, relationships, aliasFactory);
    }
}
