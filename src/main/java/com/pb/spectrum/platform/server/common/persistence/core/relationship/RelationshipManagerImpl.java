/*
 * Creates, removes, finds and counts typed edges between entity vertices in a graph store. Every
 * entity class is resolved to a node persistent type for the configured schema, and its key field
 * supplies the vertex label and key-column equality properties used to locate the vertex. The
 * class- and entity-based paths build one GraphStatement and run it as a GraphCommand through
 * graphExecutor. The label-based paths first fetch the end vertices from the Graph supplied by
 * graphProvider. They then either save a new edge directly or build a delete statement from the
 * fetched labels. All collaborators and the schema are set through setters after the no-arg
 * constructor, and nothing here checks that they were set before use.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersisterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphQuery;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.GraphCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pb.spectrum.api.persistence.graph.query.Operands.field;
import static com.pb.spectrum.api.persistence.graph.query.Operands.value;
import static com.pb.spectrum.api.persistence.graph.query.Operators.eq;
import static com.pb.spectrum.api.persistence.graph.query.Results.alias;
import static com.pb.spectrum.api.persistence.graph.query.Results.count;

/**
 * Holds only configuration set once through its setters; no method writes a field, so calls share
 * nothing beyond that configuration.
 */
public class RelationshipManagerImpl implements RelationshipManager {

    private static final Logger logger = LoggerFactory.getLogger(RelationshipManagerImpl.class);

    /**
     * Inside one statement, n0, n1 and n2 name the from vertex, the to vertex and the edge;
     * findRelated and countRelated use "from" and "relationship" for the source vertex and edge so
     * that the related vertex can take n0.
     */
    private static final String FROM_ALIAS = "n0";
    private static final String TO_ALIAS = "n1";
    private static final String EDGE_ALIAS = "n2";
    private static final String FROM_RELATIONSHIP_ALIAS = "from";
    private static final String RELATIONSHIP_ALIAS = "relationship";

    /**
     * Passed with every class to persistentTypeFactory.create, so it decides which persistent type
     * metadata each entity class resolves to; it is also included in the debug log lines.
     */
    private String schema;

    private VertexFactory vertexFactory;
    private EdgeFactory edgeFactory;
    private GraphStatementBuilder graphStatementBuilder;
    private PersistentTypeFactory persistentTypeFactory;
    private GraphExecutor graphExecutor;
    private GraphProvider graphProvider;
    private EntityPersisterFactory entityPersisterFactory;

    public RelationshipManagerImpl() {
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setEdgeFactory(EdgeFactory edgeFactory) {
        this.edgeFactory = edgeFactory;
    }

    public void setGraphStatementBuilder(GraphStatementBuilder graphStatementBuilder) {
        this.graphStatementBuilder = graphStatementBuilder;
    }

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setGraphExecutor(GraphExecutor graphExecutor) {
        this.graphExecutor = graphExecutor;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setEntityPersisterFactory(EntityPersisterFactory entityPersisterFactory) {
        this.entityPersisterFactory = entityPersisterFactory;
    }

    @Override
    public void relate(Class<?> fromType, Object fromKey, String type, Class<?> toType, Object toKey, RelationshipProperty... properties) {

        // The VertexRef supplies the labels for the match criteria and serves as an endpoint of
        // the Edge built below.
        VertexRef fromVertex = createVertex(fromType, fromKey);
        List<Property> fromProperties = new ArrayList<>();

        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);

        // Throws PersistenceException when the from type has no key field, so an id field is
        // required before any statement is built.
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        // Pairs column names and key values by index; columns [id, region] with key values [7,
        // "eu"] give the equality properties id = 7 and region = "eu". getKeyValues must return at
        // least as many values as there are columns, or get(i) throws.
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        VertexRef toVertex = createVertex(toType, toKey);
        List<Property> toProperties = new ArrayList<>();

        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);

        // The same local variables are reused for the to side; the from properties were already
        // copied into fromProperties, so overwriting them here is harmless.
        keyPersistentField = getKeyPersistentField(toEntityType);
        propertyNames = keyPersistentField.getColumnNames();
        propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // Each RelationshipProperty becomes an equality Property stored on the edge; with no
        // varargs the edge carries no properties.
        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
                .collect(Collectors.toList());
        Edge edge = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));

        // Label arrays come from the VertexRefs and key properties from the lists above, so the
        // match criteria name the same vertices as the edge endpoints.
        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                            .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                            .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()])),
                        Criteria
                              .match(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                            .vertexProperties(toProperties.toArray(new Property[toProperties.size()])))
                .with(alias(FROM_ALIAS), alias(TO_ALIAS))
                .merge(FROM_ALIAS, EDGE_ALIAS, TO_ALIAS, edge);

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    @Override
    public void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties) {

        if(fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if(toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + this.schema);
        }

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);

        relate(fromType, fromKey, type, toType, toKey, properties);
    }

    @Override
    public void relate(String fromLabel,
                       String fromKeyName, Object fromKey,
                       String type,
                       Object toEntity,
                       RelationshipProperty... properties) {

        Graph graph = graphProvider.getGraph();

        // fromLabel also serves as the query alias inside getVertexByLabel, so it must be usable
        // as one.
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if (fromVertex == null) {
            return;
        }

        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);
        // The to side's label and lookup column come from the entity's persistent type; the lookup
        // uses the single column from getColumnName, not every key column.
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);

        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField.getColumnName(), toKey, graph);
        if (toVertex == null) {
            return;
        }

        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
            .collect(Collectors.toList());

        // Built from the fetched Vertex objects rather than from VertexRefs, so the saved edge
        // points at the vertices the lookups returned.
        Edge related = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));

        graph.save(related);

    }

    @Override
    public void relate(Object fromEntity, String type,
                       String toLabel, String toKeyName, Object toKey,
                       RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);

        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField.getColumnName(), fromKey, graph);
        if (fromVertex == null) {
            return;
        }

        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if (toVertex == null) {
            return;
        }

        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
            .collect(Collectors.toList());

        Edge related = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));

        graph.save(related);
    }

    @Override
    public void unrelate(Class<?> fromType, Object fromKey, String type, Class<?> toType, Object toKey) {

        // The refs are used only for their labels; the key properties are built again below as
        // lists for the criteria.
        VertexRef fromVertex = createVertex(fromType, fromKey);
        VertexRef toVertex = createVertex(toType, toKey);

        List<Property> fromProperties = new ArrayList<>();
        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        List<Property> toProperties = new ArrayList<>();
        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        keyPersistentField = getKeyPersistentField(toEntityType);
        propertyNames = keyPersistentField.getColumnNames();
        propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }


        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                          .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                          .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                          .relatesTo(Direction.OUTGOING, EDGE_ALIAS, type)
                          .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                          .vertexProperties(toProperties.toArray(new Property[toProperties.size()])))
                .delete(false, alias(EDGE_ALIAS));

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);

    }

    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity) {

        Graph graph = graphProvider.getGraph();

        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);

        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField.getColumnName(), toKey, graph);
        if (toVertex == null) {
            return;
        }
        // The to side is matched on every key column of the entity's key field, while the from
        // side below uses only the single caller-supplied key name and value.
        List<Property> toProperties = new ArrayList<>();
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // The from vertex is fetched only after the to side properties are built, and the match
        // later uses the labels carried by the fetched vertex rather than fromLabel alone.
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if (fromVertex == null) {
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        fromProperties.add(Property.eq(fromKeyName, fromKey));

        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                        .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                        .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                        .relatesTo(Direction.BOTH, EDGE_ALIAS, type)
                        .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                        .vertexProperties(toProperties.toArray(new Property[toProperties.size()])))
                .delete(true, alias(EDGE_ALIAS));

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    @Override
    public void unrelate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey) {

        Graph graph = graphProvider.getGraph();

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);

        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField.getColumnName(), fromKey, graph);
        if (fromVertex == null) {
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if (toVertex == null) {
            return;
        }

        List<Property> toProperties = new ArrayList<>();
        toProperties.add(Property.eq(toKeyName, toKey));

        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                        .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                        .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                        .relatesTo(Direction.BOTH, EDGE_ALIAS, type)
                        .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                        .vertexProperties(toProperties.toArray(new Property[toProperties.size()])))
                .delete(true, alias(EDGE_ALIAS));

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    @Override
    public void unrelate(Object fromEntity, String type, Object toEntity) {

        if(fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if(toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + this.schema);
        }

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);

        unrelate(fromType, fromKey, type, toType, toKey);
    }

    @Override
    public void unrelate(Object fromEntity, String type) {
        unrelate(fromEntity, type, Direction.OUTGOING);
    }

    @Override
    public void unrelate(Object entity, String type, Direction direction) {

        if(entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }

        if(type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = entity.getClass();
        Object fromKey = getKeyValue(entity);

        // Only the labels of this ref are read; the key properties are rebuilt from the key field
        // just below.
        VertexRef fromVertex = createVertex(fromType, fromKey);

        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        List<Property> properties = new ArrayList<>();
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }
        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                          .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                          .vertexProperties(properties.toArray(new Property[properties.size()]))
                          .relatesTo(direction, EDGE_ALIAS, type)
                          .vertex(TO_ALIAS))
                .delete(false, alias(EDGE_ALIAS));

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type) {

        Graph graph = graphProvider.getGraph();

        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if (fromVertex == null) {
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        fromProperties.add(Property.eq(fromKeyName, fromKey));

        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                        .match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                        .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                        .relatesTo(Direction.BOTH, EDGE_ALIAS, type)
                        .vertex(TO_ALIAS))
                .delete(true, alias(EDGE_ALIAS));

        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    @Override
    public <T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType) {

        if(fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if(type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        return findRelated(fromType, fromKey, type, toType);
    }

    @Override
    public <T> ResultSet<T> findRelated(Class<?> fromType, Object fromKey, String type, Class<T> toType) {

        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        String fromLabel = GraphUtil.createLabel(fromEntityType);

        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        String toLabel = GraphUtil.createLabel(toEntityType);

        List<Property> properties = new ArrayList<>();
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // the related vertex reuses the "n0" alias
        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                          .match(FROM_RELATIONSHIP_ALIAS, fromLabel)
                          .vertexProperties(properties.toArray(new Property[properties.size()]))
                          .relatesTo(Direction.OUTGOING, RELATIONSHIP_ALIAS, type)
                          .vertex(FROM_ALIAS, toLabel))
                .returnValue(alias(FROM_ALIAS));

        // The persister is created for the to type, because the returned alias holds the related
        // vertices and not the source vertex.
        EntityPersister entityPersister = entityPersisterFactory.create(toEntityType);

        // Execution is left to GraphQuery, which gets the statement, the persister and
        // graphProvider; the result set is returned as produced.
        Query<T> graphQuery = new GraphQuery<>(graphStatement, entityPersister, graphProvider);
        return graphQuery.execute();

    }
    @Override
    public long countRelated(Object entity, String type, String label) {

        // entity is not null-checked, so a null entity fails at getClass before any query is
        // built.
        NodeEntityPersistentType entityType = getNodeEntityPersistentType(entity.getClass());
        String entityLabel = GraphUtil.createLabel(entityType);

        List<Property> properties = new ArrayList<>();
        KeyPersistentField keyPersistentField = getKeyPersistentField(entityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        Object fromKey = getKeyValue(entity);
        List<Object> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // the related vertex reuses the "n0" alias
        GraphStatement graphStatement = graphStatementBuilder
                .match(Criteria
                        .match(FROM_RELATIONSHIP_ALIAS, entityLabel)
                        .vertexProperties(properties.toArray(new Property[properties.size()]))
                        .relatesTo(Direction.BOTH, RELATIONSHIP_ALIAS, type)
                        .vertex(FROM_ALIAS, label))
                .returnValue(count().as("count"));

        Graph graph = graphProvider.getGraph();
        GraphResult graphResult = graph.query(graphStatement);
        // Reads the single value aliased "count" above, so the alias given to count() and the name
        // passed here must match.
        return graphResult.getOne("count", Long.class);

    }

    /**
     * Builds a VertexRef labeled from the type's persistent metadata, adding one equality property
     * per key column. A two-column key therefore yields a ref with two properties, and a type
     * without a key field throws before the ref is created.
     */
    private VertexRef createVertex(Class<?> type, Object key) {
        NodeEntityPersistentType nodeEntityPersistentType = getNodeEntityPersistentType(type);

        KeyPersistentField keyPersistentField = getKeyPersistentField(nodeEntityPersistentType);

        String label = GraphUtil.createLabel(nodeEntityPersistentType);
        VertexRef vertex = vertexFactory.ref(label);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Object> propertyValues = keyPersistentField.getKeyValues(key);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            vertex.properties(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }
        return vertex;
    }

    /**
     * Every caller builds relationship statements, so the message names relationships; the class
     * name identifies which entity type lacks an id.
     */
    private KeyPersistentField getKeyPersistentField(NodeEntityPersistentType nodeEntityPersistentType) {
        KeyPersistentField keyPersistentField = nodeEntityPersistentType.getKeyPersistentField();
        if (keyPersistentField == null) {
            throw new PersistenceException("Both entities must have @Id field when creating relationships: " + nodeEntityPersistentType.getClassName());
        }
        return keyPersistentField;
    }

    /**
     * Resolves the instance's persistent type and key field again on each call, then reads the key
     * value from the instance through the key field. A null instance fails at getClass.
     */
    private Object getKeyValue(Object instance) {
        NodeEntityPersistentType nodeEntityPersistentType = getNodeEntityPersistentType(instance.getClass());
        KeyPersistentField keyPersistentField = getKeyPersistentField(nodeEntityPersistentType);
        return keyPersistentField.get(instance);
    }

    /**
     * Any result that is not a NodeEntityPersistentType, including a null result from the factory,
     * raises PersistenceException naming the requested class, so callers never receive null.
     */
    private NodeEntityPersistentType getNodeEntityPersistentType(Class<?> type) {
        PersistentType persistentType = this.persistentTypeFactory.create(this.schema, type);
        // A non-null instanceof check already excludes null, so the explicit null test does not
        // change which branch runs.
        if (persistentType != null && persistentType instanceof NodeEntityPersistentType) {
            return (NodeEntityPersistentType) persistentType;
        } else {
            throw new PersistenceException("Unable to find persistent type: " + type);
        }
    }

    /**
     * Uses the label itself as the match alias. For example, label "Person" and key "id" match
     * alias Person with label Person where Person.id equals the value, and return alias Person.
     * When several vertices match, the first in the result list is returned. When none match, null
     * is returned, and every caller treats that as a reason to stop without writing.
     */
    private Vertex getVertexByLabel(String label, String key, Object keyValue, Graph graph) {
        Match match = graphStatementBuilder
                .match(Criteria.match(label, label))
                .where(eq(field(label, key), value(keyValue)));
        match.returnValue(alias(label));
        GraphResult graphResult = graph.query(match);
        // Results are read back by the same label string used as the alias, so the returnValue
        // alias and this lookup name must stay identical.
        List<Vertex> vertices = graphResult.get( label, Vertex.class);
        if (vertices.size() == 0) {
            return null;
        }
        return vertices.get(0);
    }

}
