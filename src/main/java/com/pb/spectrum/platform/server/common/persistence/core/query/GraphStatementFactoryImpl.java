/*
 * Translates the persistence layer's select, aggregate, update and delete query objects, plus
 * key-based deletes and existence checks, into graph statements. Each create path resolves the
 * entity's persistent type, starts a fresh alias factory and an insertion-ordered relationship
 * set, and builds a where operator. Only after that does it derive the match clauses from the
 * relationships collected, so relationship discovery must finish before createPrimaryMatch runs.
 * Select and delete paths render the built statement to text through its emitter and pass that
 * text, its parameters and schema transitions to a named procedure call, while aggregate and
 * update paths return the builder's statement directly. The four collaborators are injected
 * through setters, and per-query state lives only in locals.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.GraphTransition;
import com.pb.spectrum.api.persistence.Operation;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Operand;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Parameter;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.query.Return;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.api.persistence.graph.query.With;
import com.pb.spectrum.api.persistence.graph.query.WriteGraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Emitter;
import com.pb.spectrum.api.persistence.graph.spi.EmitterContext;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Filterable;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.clause.GraphOperatorFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.clause.GraphRelationship;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Factory responsible for creating the graph statements for the persistence query objects.
 *
 */
public class GraphStatementFactoryImpl implements GraphStatementFactory {

	/**
	 * Name of the procedure that select queries are wrapped in; create(Select) passes it the
	 * rendered query text, its parameters and the schema's transitions.
	 */
	private static final String SPECTRUM_OGM_FIND_BY_QUERY = "spectrum.ogm.findByQuery";
	/**
	 * Name of the procedure used by both delete paths; besides the select parameters it also
	 * receives root transitions, key fields and the forUpdate flag.
	 */
	private static final String SPECTRUM_OGM_FIND_FOR_REMOVE = "spectrum.ogm.findForRemove";

	/**
	 * Resolves a schema and entity class to its persistent type; every create path casts the
	 * result to NodeEntityPersistentType and rejects null.
	 */
	private PersistentTypeFactory persistentTypeFactory;
	/**
	 * Builds the where operator from a query's where clause, receiving the shared parameter-name
	 * list, relationship set and alias factory of the current call.
	 */
	private GraphOperatorFactory graphOperatorFactory;
	/**
	 * Starts every match and procedure call; it is shared across calls, so each method begins a
	 * new chain from match or call.
	 */
	private GraphStatementBuilder graphStatementBuilder;
	/**
	 * Supplies the key-field map that the delete paths flatten into strings; the select, aggregate
	 * and update paths do not use it.
	 */
	private GraphSchemaInfo graphSchemaInfo;

	/**
	 * Set the {@link PersistentTypeFactory}.
	 *
	 * @param persistentTypeFactory
	 *            the instance to set
	 */
	public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
		this.persistentTypeFactory = persistentTypeFactory;
	}

	/**
	 * Set the {@link GraphOperatorFactory}.
	 *
	 * @param graphOperatorFactory
	 *            the instance to set
	 */
	public void setGraphOperatorFactory(GraphOperatorFactory graphOperatorFactory) {
		this.graphOperatorFactory = graphOperatorFactory;
	}

	/**
	 * Set the {@link GraphStatementBuilder}.
	 *
	 * @param graphStatementBuilder
	 *            the graphStatementBuilder to set
	 */
	public void setGraphStatementBuilder(GraphStatementBuilder graphStatementBuilder) {
		this.graphStatementBuilder = graphStatementBuilder;
	}

	/**
	 * Set the {@link GraphSchemaInfo}.
	 *
	 * @param graphSchemaInfo
	 *            the graphSchemaInfo to set
	 */
	public void setGraphSchemaInfo(GraphSchemaInfo graphSchemaInfo) {
		this.graphSchemaInfo = graphSchemaInfo;
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement create(Select select) {
		// Throws ClassCastException for any Select that is not a SelectStatement, since the
		// getters used below exist only on that class.
		SelectStatement selectStatement = (SelectStatement) select;

		NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
				.create(selectStatement.getSchema(), selectStatement.getEntityClass());
		// The persistent type lookup may yield null for an unknown class; failing here gives a
		// message naming the class.
		if (nodeEntityPersistentType == null) {
			throw new PersistenceException("Unable to find entity type: " + selectStatement.getEntityClass());
		}

		// The alias factory and relationship set are per call and are read by the where builder,
		// createPrimaryMatch and the order-by step, so all three work from the same aliases.
		AliasFactory aliasFactory = new AliasFactory();
		Set<GraphRelationship> relationships = new LinkedHashSet<>();

		List<OrderBy> orderBys = selectStatement.getOrderBy();
		if (orderBys != null) {
			// A dotted order-by name sorts on a property of a related entity, so that relationship
			// must be matched; for "owner.name" only "owner" is looked up and turned into a
			// relationship, and a name without a dot adds nothing.
			for (OrderBy orderBy : orderBys) {
				String fieldName = orderBy.getFieldName();
				if (fieldName != null) {
					String[] fieldNameParts = fieldName.split("\\.");
					if (fieldNameParts.length > 1) {
						PersistentField entityField = GraphUtil.findField(nodeEntityPersistentType,
								fieldNameParts[0]);
						createRelationship(nodeEntityPersistentType, relationships, entityField);
					}
				}
			}
		}

		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
		// The returned alias is discarded; the call is made before the where clause is built so
		// the root label is the first key the factory is asked for.
		aliasFactory.get(schemaEntity);

		// Receives parameter names from the where builder; the select path does not read the list
		// afterwards.
		List<String> parameterNames = new ArrayList<>();
		Operator whereOperator = graphOperatorFactory.create(nodeEntityPersistentType, selectStatement.getWhereClause(),
				parameterNames, selectStatement.getParameters(), relationships, aliasFactory);

		// Must run after the where builder, because it reads the relationships set that the
		// builder also receives.
		List<VertexCriteria> primaryMatches = createPrimaryMatch(aliasFactory, relationships, schemaEntity);
		Set<String> primaryAliases = new LinkedHashSet<>(aliasFactory.getAliases());
		// Every alias the factory holds at this point is carried through the WITH step, in the
		// order the factory reports them.
		Result[] withResults = primaryAliases.stream().map(Results::alias).toArray(Result[]::new);
		With with = graphStatementBuilder
				.match(primaryMatches.toArray(new VertexCriteria[primaryMatches.size()]))
				.where(whereOperator).with(withResults);
		// Only the root node, under ALIAS0, is returned; the other matched aliases are there for
		// filtering and sorting.
		Return ret = with.returnValue(Results.alias(GraphConstants.ALIAS0));

		// Order-by, skip and limit are attached to the Return, so they apply after the WITH step.
		addOrderByAttributes(selectStatement, ret, nodeEntityPersistentType, aliasFactory);
		addSkipLimitAttributes(selectStatement, ret);

		// The Return from the builder must also implement Emitter; emitting writes the query text
		// into builder and gathers bound values into context, which then become the procedure's
		// parameters.
		Emitter emitter = (Emitter) ret;
		EmitterContext context = new EmitterContext();
		StringBuilder builder = new StringBuilder();
		emitter.emit(builder, context);

		String query = builder.toString();
		GraphSchema graphSchema = nodeEntityPersistentType.getGraphSchema();
		// The select path asks for getTransitions(true), while both delete paths pass false; each
		// transition is passed in its string form.
		List<String> transitions = graphSchema.getTransitions(true).stream().map(GraphTransition::toString)
				.collect(Collectors.toList());

		// The statement handed back is the procedure call, not the query itself; the query travels
		// as a text parameter with ALIAS0 named as its root alias.
		return graphStatementBuilder.call(SPECTRUM_OGM_FIND_BY_QUERY,
				Parameter.eq("rootAlias", GraphConstants.ALIAS0),
				Parameter.eq("query", query),
				Parameter.eq("parameters", context.getParameters()),
				Parameter.eq("transitions", transitions));
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement create(AggregateSelect select) {
		// AggregateSelectStatement must be a SelectStatement subtype, because it is later passed
		// to addOrderByAttributes and addSkipLimitAttributes.
		AggregateSelectStatement selectStatement = (AggregateSelectStatement) select;

		NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
				.create(selectStatement.getSchema(), selectStatement.getEntityClass());
		if (nodeEntityPersistentType == null) {
			throw new PersistenceException("Unable to find entity type: " + selectStatement.getEntityClass());
		}

		AliasFactory aliasFactory = new AliasFactory();
		Set<GraphRelationship> relationships = new LinkedHashSet<>();

		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
		aliasFactory.get(schemaEntity);

		List<String> parameterNames = new ArrayList<>();
		Operator whereOperator = graphOperatorFactory.create(nodeEntityPersistentType, selectStatement.getWhereClause(),
				parameterNames, selectStatement.getParameters(), relationships, aliasFactory);

		// Each aggregation field contributes a relationship for its first dotted segment, even
		// without a dot; createRelationship ignores null and non-relationship fields, so "*" or a
		// plain property adds nothing.
		for (AggregateSelectStatement.Aggregation aggregation : selectStatement.getAggregations()) {
			String fieldName = aggregation.getField();
			if (fieldName != null) {
				String[] fieldNameParts = fieldName.split("\\.");
				PersistentField entityField = GraphUtil.findField(nodeEntityPersistentType, fieldNameParts[0]);
				createRelationship(nodeEntityPersistentType, relationships, entityField);
			}
		}

		// Order-by relationships are added after aggregation ones, and the LinkedHashSet keeps
		// this discovery order in the match clauses.
		List<OrderBy> orderBys = selectStatement.getOrderBy();
		if (orderBys != null) {
			for (OrderBy orderBy : orderBys) {
				String fieldName = orderBy.getFieldName();
				if (fieldName != null) {
					String[] fieldNameParts = fieldName.split("\\.");
					if (fieldNameParts.length > 1) {
						PersistentField entityField = GraphUtil.findField(nodeEntityPersistentType,
								fieldNameParts[0]);
						createRelationship(nodeEntityPersistentType, relationships, entityField);
					}
				}
			}
		}

		// Runs after both loops, so relationships from the where clause, the aggregations and the
		// order-bys are all part of the match.
		List<VertexCriteria> primaryMatches = createPrimaryMatch(aliasFactory, relationships, schemaEntity);
		Set<String> primaryAliases = new LinkedHashSet<>(aliasFactory.getAliases());
		Result[] withResults = primaryAliases.stream().map(Results::alias).toArray(Result[]::new);
		With with = graphStatementBuilder
				.match(primaryMatches.toArray(new VertexCriteria[primaryMatches.size()]))
				.where(whereOperator).with(withResults);

		// One result per aggregation, in declared order; createAggregateResult picks the alias for
		// each from the same factory the match used.
		List<Result> results = selectStatement.getAggregations().stream().map(
				aggregation -> createAggregateResult(nodeEntityPersistentType, aggregation.getField(), aggregation.getFunction(), aggregation.getName(), aliasFactory))
				.collect(Collectors.toList());

		// The group-by name is used unchanged both as the property read from the root alias and as
		// the result name.
		if (selectStatement.getGroupBy() != null) {
			String alias = aliasFactory.get(GraphUtil.createLabel(nodeEntityPersistentType));
			results.add(Results.field(alias, selectStatement.getGroupBy())
					.as(selectStatement.getGroupBy()));
		}

		// Sorting, skip and limit go on the WITH step here, unlike the select path where they go
		// on the Return.
		addOrderByAttributes(selectStatement, with, nodeEntityPersistentType, aliasFactory);
		addSkipLimitAttributes(selectStatement, with);

		// Returned directly, not wrapped in a procedure call as select results are.
		return with.returnValue(results.toArray(new Result[results.size()]));
	}

	/** {@inheritDoc} */
	@Override
	public List<GraphStatement> create(Update update) {
		// Only one statement is ever added to this list.
		List<GraphStatement> statements = new ArrayList<>();
		UpdateStatement updateStatement = (UpdateStatement) update;

		NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
				.create(updateStatement.getSchema(), updateStatement.getEntityClass());
		if (nodeEntityPersistentType == null) {
			throw new PersistenceException("Unable to find entity type: " + updateStatement.getEntityClass());
		}

		AliasFactory aliasFactory = new AliasFactory();
		Set<GraphRelationship> relationships = new LinkedHashSet<>();
		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
		aliasFactory.get(schemaEntity);

		List<String> parameterNames = new ArrayList<>();
		// Copy of the positional parameters with Dates converted to epoch milliseconds; only the
		// set, increment and add values below read from it, while the where builder receives the
		// unconverted list.
		List<Object> parameterValues = updateStatement.getParameters().stream()
				.map(this::filterValue).collect(Collectors.toList());

		// Runs before the update operations so parameterNames already holds the where clause's
		// names when any bind marker below is resolved.
		Operator whereOperator = graphOperatorFactory.create(nodeEntityPersistentType, updateStatement.getWhereClause(),
				parameterNames, updateStatement.getParameters(), relationships, aliasFactory);

		List<VertexCriteria> primaryMatches = createPrimaryMatch(aliasFactory, relationships, schemaEntity);
		WriteGraphStatement updateGraphStatement = graphStatementBuilder
				.match(primaryMatches.toArray(new VertexCriteria[primaryMatches.size()])).where(whereOperator);

		// Bind markers are resolved by position: the count of names recorded so far is the index
		// of the next value. If the where clause recorded two names, the first marker here takes
		// parameterValues[2] and the next takes [3]. Set, increment and add lists are processed in
		// that order, so their markers must appear in the parameter list in the same order.
		updateStatement.getSetOperations().forEach(operation -> {
			Operation.ValueOperation valueOperation = (Operation.ValueOperation) operation;
			Object value = valueOperation.getValue();
			PersistentField persistentField = nodeEntityPersistentType.getPersistentField(valueOperation.getName());
			// Assigning a relationship property is rejected; only plain properties are set through
			// a column.
			if (persistentField instanceof RelationshipField) {
				throw new UnsupportedOperationException("Not currently supported");
			}
			// All updates target the root node, so every operation uses the root label's alias.
			String alias = aliasFactory.get(schemaEntity);
			String fieldName = nodeEntityPersistentType.getColumnName(valueOperation.getName());
			// getColumnName returns null for names the entity does not define; this becomes a
			// PersistenceException naming the type and field.
			if (fieldName == null) {
				throw new PersistenceException("Unable to find field on entity persistent type: "
						+ nodeEntityPersistentType.getTypeName() + "." + valueOperation.getName());
			}
			if (Filterable.BIND_MARKER.equals(value)) {
				value = parameterValues.get(parameterNames.size());
				parameterNames.add(valueOperation.getName());
			}
			updateGraphStatement.set(Operands.field(alias, fieldName), value);
		});

		// Increments render as field = field + value; a bind-marker value is resolved the same way
		// as for set operations.
		updateStatement.getIncrementOperations().forEach(operation -> {
			Operation.ValueOperation valueOperation = (Operation.ValueOperation) operation;
			String alias = aliasFactory.get(schemaEntity);
			String fieldName = nodeEntityPersistentType.getColumnName(valueOperation.getName());
			if (fieldName == null) {
				throw new PersistenceException("Unable to find field on entity persistent type: "
						+ nodeEntityPersistentType.getTypeName() + "." + valueOperation.getName());
			}
			Object value = valueOperation.getValue();
			if (Filterable.BIND_MARKER.equals(value)) {
				value = parameterValues.get(parameterNames.size());
				parameterNames.add(valueOperation.getName());
			}
			updateGraphStatement.set(Operands.field(alias, fieldName),
					Operands.add(Operands.field(alias, fieldName), Operands.value(value)));
		});

		// Add operations produce the same field = field + value assignment as increments,
		// differing only in which list they come from.
		updateStatement.getAddOperations().forEach(operation -> {
			Operation.ValueOperation valueOperation = (Operation.ValueOperation) operation;
			String alias = aliasFactory.get(schemaEntity);
			String fieldName = nodeEntityPersistentType.getColumnName(valueOperation.getName());
			if (fieldName == null) {
				throw new PersistenceException("Unable to find field on entity persistent type: "
						+ nodeEntityPersistentType.getTypeName() + "." + valueOperation.getName());
			}
			Object value = valueOperation.getValue();
			if (Filterable.BIND_MARKER.equals(value)) {
				value = parameterValues.get(parameterNames.size());
				parameterNames.add(valueOperation.getName());
			}
			updateGraphStatement.set(Operands.field(alias, fieldName),
					Operands.add(Operands.field(alias, fieldName), Operands.value(value)));
		});

		statements.add(updateGraphStatement);
		return statements;
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement create(Delete delete) {
		// Throws ClassCastException for any Delete that is not a DeleteStatement.
		DeleteStatement deleteStatement = (DeleteStatement) delete;

		NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
				.create(deleteStatement.getSchema(), deleteStatement.getEntityClass());

		if (nodeEntityPersistentType == null) {
			throw new PersistenceException("Unable to find entity type: " + deleteStatement.getEntityClass());
		}

		AliasFactory aliasFactory = new AliasFactory();
		Set<GraphRelationship> relationships = new LinkedHashSet<>();
		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
		aliasFactory.get(schemaEntity);

		List<String> parameterNames = new ArrayList<>();
		Operator whereOperator = graphOperatorFactory.create(nodeEntityPersistentType, deleteStatement.getWhereClause(),
				parameterNames, deleteStatement.getParameters(), relationships, aliasFactory);

		// With the relationships filled by the where builder, the match and WITH are built exactly
		// as in the select path.
		List<VertexCriteria> primaryMatches = createPrimaryMatch(aliasFactory, relationships, schemaEntity);
		Set<String> primaryAliases = new LinkedHashSet<>(aliasFactory.getAliases());
		Result[] withResults = primaryAliases.stream().map(Results::alias).toArray(Result[]::new);

		With with = graphStatementBuilder
				.match(primaryMatches.toArray(new VertexCriteria[primaryMatches.size()]))
				.where(whereOperator).with(withResults);

		Return ret = with.returnValue(Results.alias(GraphConstants.ALIAS0));

		// Read from the Delete interface; the MAX_RESULT_LIMIT value means no limit, and any other
		// value becomes a LIMIT on the returned roots.
		long maxResults = delete.getMaxResults();
		if (maxResults != DeleteStatement.MAX_RESULT_LIMIT) {
			ret = ret.limit(maxResults);
		}

		// Rendered to text as in create(Select); the procedure receives the text and its gathered
		// parameters rather than the statement object.
		Emitter emitter = (Emitter) ret;
		EmitterContext context = new EmitterContext();
		StringBuilder builder = new StringBuilder();
		emitter.emit(builder, context);

		String query = builder.toString();
		GraphSchema graphSchema = nodeEntityPersistentType.getGraphSchema();
		List<String> transitions = graphSchema.getTransitions(false).stream().map(GraphTransition::toString)
				.collect(Collectors.toList());

		// One transition per edge of the schema's root vertex, each leading from the root label
		// through the edge type to the edge's target label, in the edge's direction.
		List<String> rootTransitions = graphSchema.getVertex().getEdges().stream()
				.map(edge -> new GraphTransition(graphSchema.getVertex().getLabel(), edge.getType(),
						edge.getVertex().getLabel(), edge.getDirection()))
				.map(GraphTransition::toString).collect(Collectors.toList());

		// Each key-field entry is flattened to one string; an entry mapping k to v becomes "k|v".
		List<String> keyFields = graphSchemaInfo.getKeyFields().entrySet().stream()
				.map(e -> e.getKey() + "|" + e.getValue()).collect(Collectors.toList());

		// forUpdate is always false for query-based deletes; only createDeleteForUpdate passes
		// true.
		return graphStatementBuilder.call(SPECTRUM_OGM_FIND_FOR_REMOVE,
				Parameter.eq("rootAlias", GraphConstants.ALIAS0),
				Parameter.eq("query", query),
				Parameter.eq("parameters", context.getParameters()),
				Parameter.eq("transitions", transitions),
				Parameter.eq("rootTransitions", rootTransitions),
				Parameter.eq("keyFields", keyFields),
				Parameter.eq("forUpdate", false));
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement createDelete(String schema, Class<?> entityClass, Map<String, Object> keys) {
		// Delegates with forUpdate false; the key map becomes an equality where clause on the root
		// node.
		return createDelete(schema, entityClass, keys, false);
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement createDeleteForUpdate(String schema, Class<?> entityClass, Map<String, Object> keys) {
		// Same as createDelete but passes forUpdate true to the procedure.
		return createDelete(schema, entityClass, keys, true);
	}

	/** {@inheritDoc} */
	@Override
	public GraphStatement buildExistsStatement(List<String> keyFields, Map<String, Object> properties,
			NodeEntityPersistentType nodeEntityPersistentType) {

		// Builds a match on the entity label where every key field equals the given property and
		// returns the node id as ALIAS0; it uses ALIAS0 directly instead of an alias factory
		// because only one node is matched.
		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);

		// A key missing from properties yields a null value operand; the equalities are combined
		// with AND in keyFields order.
		List<Operator> operators = keyFields.stream()
				.map(name -> Operators.eq(Operands.field(GraphConstants.ALIAS0, name),
						Operands.value(properties.get(name))))
				.collect(Collectors.toList());
		Operator whereOperator = Operators.and(operators.toArray(new Operator[operators.size()]));

		return graphStatementBuilder
				.match(Criteria.match(GraphConstants.ALIAS0, schemaEntity)).where(whereOperator)
				.returnValue(Results.id(GraphConstants.ALIAS0).as(GraphConstants.ALIAS0));
	}

	/**
	 * Creates the primary match criteria, one per relationship, or a single
	 * match on the entity when there are no relationships.
	 * 
	 * @param aliasFactory
	 *            the alias factory
	 * @param relationships
	 *            the relationships to match
	 * @param schemaEntity
	 *            the entity label
	 * @return the match criteria
	 */
	private List<VertexCriteria> createPrimaryMatch(AliasFactory aliasFactory, Set<GraphRelationship> relationships,
			String schemaEntity) {
		// Alias keys are element paths: for each relationship the factory is asked for the source
		// label, that label plus the relationship, then that path plus the target label, giving
		// three aliases per relationship.
		List<VertexCriteria> primaryMatches = new ArrayList<>();
		// With no relationships the result is a single match on the root label under its alias.
		if (relationships.size() > 0) {
			relationships.forEach(relationship -> {
				String elementPath = relationship.getFromEntity();
				String fromAlias = aliasFactory.get(elementPath);
				elementPath = GraphUtil.addRelationship(elementPath, relationship.getRelationship());
				String relationshipAlias = aliasFactory.get(elementPath);
				elementPath = GraphUtil.addVertex(elementPath, relationship.getToEntity());
				String toAlias = aliasFactory.get(elementPath);
				// Maps the persistence Relationship.Direction to the graph query Direction;
				// anything other than OUTGOING becomes INCOMING.
				Direction direction = relationship.getDirection() == Relationship.Direction.OUTGOING
						? Direction.OUTGOING : Direction.INCOMING;
				primaryMatches.add(Criteria.match(fromAlias, relationship.getFromEntity())
						.relatesTo(direction, relationshipAlias, relationship.getRelationship())
						.vertex(toAlias, relationship.getToEntity()));
			});

		} else {
			String alias = aliasFactory.get(schemaEntity);
			primaryMatches.add(Criteria.match(alias, schemaEntity));
		}
		return primaryMatches;
	}

	/**
	 * Creates a relationship based on the provided information.
	 * 
	 * @param nodeEntityPersistentType
	 *            the from entity type
	 * @param relationships
	 *            the list of relationships
	 * @param entityField
	 *            the field
	 */
	private void createRelationship(NodeEntityPersistentType nodeEntityPersistentType,
			Set<GraphRelationship> relationships, PersistentField entityField) {

		// Null fields and fields that GraphUtil does not treat as relationships are ignored, so
		// callers can pass the result of findField without checking it.
		if (entityField != null && GraphUtil.isRelationship(entityField)) {
			String fromEntityType = GraphUtil.createLabel(nodeEntityPersistentType);
			PersistentType persistentType = entityField.getPersistentType();
			// For a collection-valued relationship the target label comes from the element type,
			// so a list of orders targets the order entity.
			if (persistentType.isCollectionType()) {
				persistentType = ((CollectionPersistentType) persistentType).getValueType();
			}
			RelationshipField relationshipField = (RelationshipField) entityField;
			String toEntityType = GraphUtil.createLabel((SchemaPersistentType) persistentType);
			// The relationship type is the field's column name, and the direction follows the
			// field's isOutgoing flag.
			relationships.add(new GraphRelationship(fromEntityType, entityField.getColumnName(), toEntityType,
					relationshipField.isOutgoing() ? Relationship.Direction.OUTGOING : Relationship.Direction.INCOMING));
		}
	}

	/**
	 * Creates statement for delete.
	 * 
	 * @param schema
	 *            the schema
	 * @param entityClass
	 *            the entity class
	 * @param keys
	 *            the key collection
	 * @param forUpdate
	 *            true if for update
	 * @return the graph statement for the delete
	 */
	private GraphStatement createDelete(String schema, Class<?> entityClass, Map<String, Object> keys,
			boolean forUpdate) {

		NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
				.create(schema, entityClass);

		if (nodeEntityPersistentType == null) {
			throw new PersistenceException("Unable to find entity type: " + entityClass);
		}

		// No relationships are ever added here, so createPrimaryMatch yields a single match on the
		// root.
		AliasFactory aliasFactory = new AliasFactory();
		Set<GraphRelationship> relationships = new LinkedHashSet<>();
		String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);

		String whereAlias = aliasFactory.get(schemaEntity);

		List<String> parameterNames = new ArrayList<>();
		// An empty key map makes this null, which is passed to where unchanged.
		Operator whereOperator = createKeyClause(whereAlias, keys, parameterNames);

		List<VertexCriteria> primaryMatches = createPrimaryMatch(aliasFactory, relationships, schemaEntity);
		Set<String> primaryAliases = new LinkedHashSet<>(aliasFactory.getAliases());
		Result[] withResults = primaryAliases.stream().map(Results::alias).toArray(Result[]::new);

		With with = graphStatementBuilder
				.match(primaryMatches.toArray(new VertexCriteria[primaryMatches.size()]))
				.where(whereOperator).with(withResults);

		Return ret = with.returnValue(Results.alias(GraphConstants.ALIAS0));

		Emitter emitter = (Emitter) ret;
		EmitterContext context = new EmitterContext();
		StringBuilder builder = new StringBuilder();
		emitter.emit(builder, context);

		String query = builder.toString();
		GraphSchema graphSchema = nodeEntityPersistentType.getGraphSchema();
		List<String> transitions = graphSchema.getTransitions(false).stream().map(GraphTransition::toString)
				.collect(Collectors.toList());

		// One string per edge of the root vertex, built as in create(Delete).
		List<String> rootTransitions = graphSchema.getVertex().getEdges().stream()
				.map(edge -> new GraphTransition(graphSchema.getVertex().getLabel(), edge.getType(),
						edge.getVertex().getLabel(), edge.getDirection()))
				.map(GraphTransition::toString).collect(Collectors.toList());

		List<String> keyFields = graphSchemaInfo.getKeyFields().entrySet().stream()
				.map(e -> e.getKey() + "|" + e.getValue()).collect(Collectors.toList());

		// Same procedure and parameters as create(Delete), apart from the key-based where clause
		// and the caller's forUpdate flag; no limit is applied.
		return graphStatementBuilder.call(SPECTRUM_OGM_FIND_FOR_REMOVE,
				Parameter.eq("rootAlias", GraphConstants.ALIAS0),
				Parameter.eq("query", query),
				Parameter.eq("parameters", context.getParameters()),
				Parameter.eq("transitions", transitions),
				Parameter.eq("rootTransitions", rootTransitions),
				Parameter.eq("keyFields", keyFields),
				Parameter.eq("forUpdate", forUpdate));
	}

	/**
	 * Creates an aggregate result using the provided information.
	 * 
	 * @param entityType
	 *            the entity type
	 * @param paramName
	 *            the parameter name
	 * @param operation
	 *            the operation to perform on the parameter
	 * @param resultName
	 *            the result name
	 * @param aliasFactory
	 *            the alias factory
	 * @return the result
	 */
	private Result createAggregateResult(NodeEntityPersistentType entityType, String paramName, String operation,
			String resultName, AliasFactory aliasFactory) {
		String alias;

		// No field: the aggregate uses the root alias with no property, which is what a plain
		// count needs.
		if (paramName == null) {
			String schemaEntity = GraphUtil.createLabel(entityType);
			alias = aliasFactory.get(schemaEntity);
			return createResult(alias, null, operation, resultName);

		} else if (paramName.equals("*") && operation.equals("count")) {
			String schemaEntity = GraphUtil.createLabel(entityType);
			alias = aliasFactory.get(schemaEntity);
			return createResult(alias, paramName, operation, resultName);

		} else {
			// A dotted name reads a property of a related entity: for "address.city" the
			// relationship field is "address" and the sub-field "city", which is mapped to the
			// target type's column name; everything after the first dot is taken as the sub-field.
			int index = paramName.indexOf(".");
			if (index > -1) {
				String fieldName = paramName.substring(0, index);
				String subFieldName = paramName.substring(index + 1, paramName.length());
				PersistentField entityField = GraphUtil.findField(entityType, fieldName);
				if (entityField == null) {
					throw new PersistenceException("Unable to find field: " + entityType.getTypeName() + "." + fieldName);
				}
				// The cast requires the type returned by findType to be a SchemaPersistentType.
				SchemaPersistentType schemaPersistentType = (SchemaPersistentType) GraphUtil
						.findType(entityField.getPersistentType());
				String fromEntity = GraphUtil.createLabel(entityType);
				String relationshipType = entityField.getColumnName();
				String toEntity = GraphUtil.createLabel(schemaPersistentType);
				String subColumnName = schemaPersistentType.getColumnName(subFieldName);
				if (subColumnName == null) {
					throw new PersistenceException(
							"Unable to find field: " + entityType.getTypeName() + "." + subFieldName);
				}
				// The alias is requested under the path GraphUtil builds from source label,
				// relationship type and target label.
				String relationship = GraphUtil.createRelationship(fromEntity, relationshipType, toEntity);
				alias = aliasFactory.get(relationship);

				return createResult(alias, subColumnName, operation, resultName);
			}

			// Plain name: resolved to the root entity's field and read through its column name.
			PersistentField persistentField = GraphUtil.findField(entityType, paramName);
			if (persistentField == null) {
				throw new PersistenceException("Unable to find field: " + entityType.getTypeName() + "." + paramName);
			}

			String schemaEntity = GraphUtil.createLabel(entityType);
			alias = aliasFactory.get(schemaEntity);
			String fieldName = persistentField.getColumnName();

			return createResult(alias, fieldName, operation, resultName);
		}
	}

	/**
	 * Returns the {@link Result} instance based on the provided operation.
	 * 
	 * @param alias
	 *            the alias
	 * @param fieldName
	 *            the field name
	 * @param operation
	 *            the operation
	 * @param resultName
	 *            the result name
	 * @return the result instance
	 */
	private Result createResult(String alias, String fieldName, String operation, String resultName) {

		// Operation names are matched case-sensitively; a null operation throws
		// NullPointerException from the string switch, and an unknown one throws
		// IllegalArgumentException.
		switch (operation) {
		case "min":
			return Results.min(Operands.field(alias, fieldName)).as(resultName);

		case "max":
			return Results.max(Operands.field(alias, fieldName)).as(resultName);

		case "avg":
			return Results.avg(Operands.field(alias, fieldName)).as(resultName);

		case "sum":
			return Results.sum(Operands.field(alias, fieldName)).as(resultName);

		case "distinct":
			// distinct applies to the property when one is named, otherwise to the whole aliased
			// node.
			Operand operand = fieldName != null ? Operands.field(alias, fieldName) : Operands.alias(alias);
			return Results.distinct(operand).as(resultName);

		case "count":
			// count ignores alias and field, so "*" and a named field both produce the same count
			// result.
			return Results.count().as(resultName);

		default:
			throw new IllegalArgumentException("Unsupported aggregation operation: " + operation);
		}
	}

	/**
	 * Adds the skip and limit attributes to the provided statement and select
	 * statement using the provided information.
	 * 
	 * @param selectStatement
	 *            the select statement
	 * @param statement
	 *            the statement
	 */
	private void addSkipLimitAttributes(SelectStatement selectStatement, With statement) {
		// Skip is added only when positive, so zero or a negative value adds no SKIP.
		if (selectStatement.getSkipResults() > 0) {
			statement.skipWith(selectStatement.getSkipResults());
		}

		// Integer.MAX_VALUE is treated as no limit; any smaller value becomes a LIMIT on the WITH
		// step.
		if (selectStatement.getMaxResults() < Integer.MAX_VALUE) {
			statement.limitWith(selectStatement.getMaxResults());
		}
	}

	/**
	 * Adds the skip and limit attributes to the provided statement and select
	 * statement using the provided information.
	 * 
	 * @param selectStatement
	 *            the select statement
	 * @param statement
	 *            the statement
	 */
	private void addSkipLimitAttributes(SelectStatement selectStatement, Return statement) {
		// Same rules as the With overload, applied as SKIP and LIMIT on the final Return.
		if (selectStatement.getSkipResults() > 0) {
			statement.skip(selectStatement.getSkipResults());
		}

		if (selectStatement.getMaxResults() < Integer.MAX_VALUE) {
			statement.limit(selectStatement.getMaxResults());
		}
	}

	/**
	 * Adds the order by attributes to the provided statement and select statement
	 * using the provided information.
	 * 
	 * @param selectStatement
	 *            the select statement
	 * @param statement
	 *            the statement
	 * @param nodeEntityPersistentType
	 *            the entity persistent type
	 * @param aliasFactory
	 *            the alias factory
	 */
	private void addOrderByAttributes(SelectStatement selectStatement, Return statement,
			NodeEntityPersistentType nodeEntityPersistentType, AliasFactory aliasFactory) {
		// A null or empty list adds no ORDER BY.
		List<OrderBy> orderByList = selectStatement.getOrderBy();
		if (orderByList != null && orderByList.size() > 0) {
			List<com.pb.spectrum.api.persistence.graph.query.OrderBy> orderBys = 
					getOrderBys(orderByList, nodeEntityPersistentType, aliasFactory);
			statement.orderBy(orderBys.toArray(new com.pb.spectrum.api.persistence.graph.query.OrderBy[orderBys.size()]));
		}
	}

	/**
	 * Adds the order by attributes to the provided statement and select statement
	 * using the provided information.
	 * 
	 * @param selectStatement
	 *            the select statement
	 * @param statement
	 *            the statement
	 * @param nodeEntityPersistentType
	 *            the entity persistent type
	 * @param aliasFactory
	 *            the alias factory
	 */
	private void addOrderByAttributes(SelectStatement selectStatement, With statement,
			NodeEntityPersistentType nodeEntityPersistentType, AliasFactory aliasFactory) {
		List<OrderBy> orderByList = selectStatement.getOrderBy();
		// A null or empty list adds no ORDER BY on the WITH step.
		if (orderByList != null && orderByList.size() > 0) {
			List<com.pb.spectrum.api.persistence.graph.query.OrderBy> orderBys = 
					getOrderBys(orderByList, nodeEntityPersistentType, aliasFactory);
			statement.orderByWith(orderBys.toArray(new com.pb.spectrum.api.persistence.graph.query.OrderBy[orderBys.size()]));
		}
	}

	/**
	 * Returns the list of order by information using the provided information.
	 * 
	 * @param orderByList the order by list
	 * @param nodeEntityPersistentType the node entity persistent type
	 * @param aliasFactory the alias factory
	 * @return the list of order by information
	 */
	private List<com.pb.spectrum.api.persistence.graph.query.OrderBy> getOrderBys(List<OrderBy> orderByList,
			NodeEntityPersistentType nodeEntityPersistentType, AliasFactory aliasFactory) {

		List<com.pb.spectrum.api.persistence.graph.query.OrderBy> orderBys = new ArrayList<>();
		for (OrderBy orderBy : orderByList) {
			String orderByFieldName = orderBy.getFieldName();
			// The full name is tried as a field first, so a plain field is found directly and only
			// unknown names are treated as dotted paths.
			PersistentField persistentField = nodeEntityPersistentType.getPersistentField(orderByFieldName);

			if (persistentField == null) {
				// A null name is reported here, after the first lookup has returned null for it.
				if (orderByFieldName == null) {
					throw new PersistenceException("Order by field name not specified.");
				}
				if (!orderByFieldName.contains(".")) {
					throw new PersistenceException("Unable to find field: "
							+ nodeEntityPersistentType.getName() + "." + orderByFieldName);
				}
				// Only the first two segments are read, so "owner.address.city" sorts on "address"
				// of the owner relationship.
				String[] fieldNameParts = orderByFieldName.split("\\.");
				String fieldName = fieldNameParts[0];
				String subFieldName = fieldNameParts[1];
				persistentField = nodeEntityPersistentType.getPersistentField(fieldName);
				if (persistentField == null) {
					throw new PersistenceException("Unable to find field: "
							+ nodeEntityPersistentType.getName() + "." + fieldName);
				}
				PersistentType fieldPersistentType = persistentField.getPersistentType();

				// For a data-bean target the sub-field name is used unchanged as the column; for a
				// node-entity target it is first checked and then mapped to its column name. Both
				// branches cast the field to RelationshipField.
				if (fieldPersistentType instanceof DataBeanPersistentType) {
					RelationshipField relationshipField = (RelationshipField) persistentField;
					String fromEntity = GraphUtil.createLabel(nodeEntityPersistentType);
					String relationshipType = relationshipField.getColumnName();
					String toEntity = GraphUtil.createLabel((SchemaPersistentType) fieldPersistentType);
					String relationship = GraphUtil.createRelationship(fromEntity, relationshipType, toEntity);
					String alias = aliasFactory.get(relationship);
					orderBys.add(com.pb.spectrum.api.persistence.graph.query.OrderBy
							.orderBy(Operands.field(alias, subFieldName), orderBy.isAscending()));

				} else if (fieldPersistentType instanceof NodeEntityPersistentType) {
					NodeEntityPersistentType subNodeEntityPersistentType = (NodeEntityPersistentType) fieldPersistentType;
					PersistentField subPersistentField = subNodeEntityPersistentType
							.getPersistentField(subFieldName);
					if (subPersistentField == null) {
						throw new PersistenceException("Unable to find sort field: " + orderBy.getFieldName());
					}
					RelationshipField relationshipField = (RelationshipField) persistentField;
					String fromEntity = GraphUtil.createLabel(nodeEntityPersistentType);
					String relationshipType = relationshipField.getColumnName();
					String toEntity = GraphUtil.createLabel((SchemaPersistentType) fieldPersistentType);
					String relationship = GraphUtil.createRelationship(fromEntity, relationshipType, toEntity);
					String alias = aliasFactory.get(relationship);
					String subColumnName = subPersistentField.getColumnName();
					orderBys.add(com.pb.spectrum.api.persistence.graph.query.OrderBy
							.orderBy(Operands.field(alias, subColumnName), orderBy.isAscending()));
				} else {
					throw new PersistenceException(
							"Unsupported sub field type for sort: " + fieldPersistentType.getName());
				}
			} else {
				// Direct field: sorted on its column under the root label's alias.
				String columnName = nodeEntityPersistentType.getColumnName(orderBy.getFieldName());
				if (columnName == null) {
					throw new PersistenceException("Unable to find sort field: " + orderBy.getFieldName());
				}
				String entityName = GraphUtil.createLabel(nodeEntityPersistentType);
				String alias = aliasFactory.get(entityName);
				orderBys.add(com.pb.spectrum.api.persistence.graph.query.OrderBy
						.orderBy(Operands.field(alias, columnName), orderBy.isAscending()));
			}
		}
		return orderBys;
	}

	/**
	 * Creates the where clause matching the provided key values.
	 * 
	 * @param alias
	 *            the alias to use
	 * @param keys
	 *            the key values
	 * @param parameterNames
	 *            receives the names of the keys used
	 * @return the combined key clause, or null when there are no keys
	 */
	private Operator createKeyClause(String alias, Map<String, Object> keys, List<String> parameterNames) {
		List<Operator> clauses = new ArrayList<>();

		// One equality per key, in the map's iteration order, with Dates converted to
		// milliseconds; every key name is also appended to parameterNames.
		keys.entrySet().forEach(entry -> {
			Object value = filterValue(entry.getValue());
			Operator subClause = Operators.eq(Operands.field(alias, entry.getKey()), Operands.value(value));
			clauses.add(subClause);
			parameterNames.add(entry.getKey());
		});

		// An empty map yields null, not an empty AND.
		if (clauses.size() == 0) {
			return null;
		}

		return Operators.and(clauses.toArray(new Operator[clauses.size()]));
	}

	/**
	 * Converts dates to their epoch milliseconds; other values are returned as is.
	 */
	private Object filterValue(Object value) {
		// Date values become milliseconds since the epoch; a Date one second after the epoch
		// becomes 1000L, and other values, including null, pass through unchanged.
		if (value instanceof Date) {
			value = ((Date) value).getTime();
		}
		return value;
	}
}
