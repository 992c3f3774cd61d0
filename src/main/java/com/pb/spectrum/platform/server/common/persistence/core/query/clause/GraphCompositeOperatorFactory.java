/*
 * Turns a composite clause into one graph operator by converting each sub-clause through a
 * delegate factory and joining the results with AND or OR. The delegate receives every sub-clause
 * with the same parameter lists, relationship set and alias factory, so whatever those hold is
 * shared across the whole clause tree.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query.clause;

import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AliasFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GraphCompositeOperatorFactory implements GraphOperatorFactory {
    /**
     * Converts each sub-clause and must be set before create is called, or create fails on the
     * first sub-clause.
     */
    private GraphOperatorFactory graphOperatorFactory;

    public GraphCompositeOperatorFactory() {
    }

    public void setGraphOperatorFactory(GraphOperatorFactory graphOperatorFactory) {
        this.graphOperatorFactory = graphOperatorFactory;
    }

    @Override
    public Operator create(NodeEntityPersistentType entityType, Clause clause, List<String> parameterNames, List<Object> parameterValues, Set<GraphRelationship> relationships, AliasFactory aliasFactory) {
        // A clause that is not composite fails this cast with a ClassCastException; the operator
        // list keeps the sub-clauses in their given order.
        Clause.CompositeClause compositeClause = (Clause.CompositeClause) clause;
        List<Operator> operators = new ArrayList<>();
        for (Clause subClause : compositeClause.getClauses()) {
            Operator graphClause = graphOperatorFactory.create(entityType, subClause, parameterNames, parameterValues, relationships, aliasFactory);
            operators.add(graphClause);
        }
        // The op string is matched case-sensitively, so "and" or "or" in lower case reach the
        // default branch and throw.
        switch (compositeClause.getOp()) {
            case "AND":
                return Operators.and(operators.toArray(new Operator[operators.size()]));
            case "OR":
                return Operators.or(operators.toArray(new Operator[operators.size()]));
            default:
                throw new UnsupportedOperationException("Unsupported logic operator: " + compositeClause.getOp());
        }
    }
}
