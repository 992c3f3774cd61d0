/*
 * Builds and drops graph indexes for persistent entity types, treating each type as a label in the
 * graph. generateType records the label in tableToTypeMap, recurses to the parent type, then
 * creates the key index, the declared indexes and, recursively, indexes for entity types reached
 * through fields, unwrapping collections. dropType deletes the type's nodes, drops its indexes,
 * forgets the label and unregisters its key field. Index and data work runs against the Graph
 * bound to the current transaction, so calls need an active transaction. Failures while creating
 * or dropping indexes are logged and swallowed, while failures deleting data propagate.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphSupport;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.IndexType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * This class is not thread safe!
 */
public class GraphSchemaGenerator implements SchemaGenerator {
    private final static Logger logger = LoggerFactory.getLogger(GraphSchemaGenerator.class);

    /**
     * Used as the key under which the current transaction's Graph is looked up in getCurrentGraph.
     */
    private GraphTransactionFactory transactionFactory;
    private GraphSchemaInfo graphSchemaInfo;
    private GraphSupport graphSupport;
    /**
     * Labels already handled by this instance, checked before graphSchemaInfo in typeExists, so a
     * label put here counts as existing even before any index exists in the graph.
     */
    private Map<String, NodeEntityPersistentType> tableToTypeMap = new HashMap<>();
    private StatementBuilder statementBuilder;
    private GraphStatementFactory graphStatementFactory;

    public void setTransactionFactory(GraphTransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public void setStatementBuilder(StatementBuilder statementBuilder) {
        this.statementBuilder = statementBuilder;
    }

    public void setGraphStatementFactory(GraphStatementFactory graphStatementFactory) {
        this.graphStatementFactory = graphStatementFactory;
    }

    public void setGraphSchemaInfo(GraphSchemaInfo graphSchemaInfo) {
        this.graphSchemaInfo = graphSchemaInfo;
    }

    public void setGraphSupport(GraphSupport graphSupport) {
        this.graphSupport = graphSupport;
    }

    /**
     * Always true; generateSchema does nothing, and the schema name only takes part in index
     * labels through createLabel(schema, tableName).
     */
    @Override
    public boolean schemaExists(String schema) {
        return true;
    }

    @Override
    public void generateSchema(String schema) {

    }

    /**
     * The local map is consulted first, so repeated calls for a known label skip graphSchemaInfo.
     */
    @Override
    public boolean typeExists(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
        return tableToTypeMap.containsKey(schemaEntity) || graphSchemaInfo.isLabelExist(schemaEntity);
    }

    @Override
    public void generateType(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        if (typeExists(schema, nodeEntityPersistentType)) {
            return;
        }

        // The label is stored before the parent recursion and index creation, so a re-entrant call
        // for the same type returns early from typeExists.
        String schemaEntity = GraphUtil.createLabel(nodeEntityPersistentType);
        tableToTypeMap.put(schemaEntity, nodeEntityPersistentType);
        // Parents are generated before this type's own indexes, and each parent stops at its own
        // typeExists check.
        if (nodeEntityPersistentType.getParent() != null) {
            generateType(schema, nodeEntityPersistentType.getParent());
        }
        createIndexes(schema, nodeEntityPersistentType);
    }

    @Override
    public void dropType(String schema, NodeEntityPersistentType nodeEntityPersistentType) {

        // dropTypeData runs first and is not wrapped in a catch, so a failure there leaves the
        // indexes, the map entry and the key field registration untouched.
        String entityName = GraphUtil.createLabel(nodeEntityPersistentType);
        dropTypeData(nodeEntityPersistentType);
        dropIndexes(schema, nodeEntityPersistentType);
        tableToTypeMap.remove(entityName);
        graphSchemaInfo.unregisterKeyField(entityName);
    }

    @Transactional
    private void createIndexes(String schema, NodeEntityPersistentType nodeEntityPersistentType) {
        createIndexes(schema, nodeEntityPersistentType, new HashSet<>());
    }

    /**
     * entityNames holds field entity type names already visited so that reference cycles end. The
     * root type is not in the set, so for A referencing B and B referencing A, the walk goes A, B,
     * A again, then stops at B.
     */
    private void createIndexes(String schema, NodeEntityPersistentType nodeEntityPersistentType, Set<String> entityNames) {

        try {
            logger.debug("Looking for primary key: {}", nodeEntityPersistentType.getTypeName());
            // The key index comes before the declared indexes. A Throwable at any step is logged
            // and the remaining steps for this type are skipped.
            createPrimaryKey(schema, nodeEntityPersistentType);

            List<IndexType> indexTypes = nodeEntityPersistentType.getIndexes();
            for (IndexType indexType : indexTypes) {
                createIndices(schema, indexType);
            }

            logger.debug("Persisting changes to schema");

            nodeEntityPersistentType.getAllFields().forEach(persistentField -> {

                // Collection fields are unwrapped to their element type, so a List of entities
                // also gets its entity indexes.
                PersistentType persistentType = findPersistentType(persistentField.getPersistentType());
                if (persistentType instanceof NodeEntityPersistentType) {
                    NodeEntityPersistentType nePersistentType = (NodeEntityPersistentType) persistentType;
                    String typeName = nePersistentType.getTypeName();
                    if (!entityNames.contains(typeName)) {
                        entityNames.add(typeName);
                        String schemaEntity = GraphUtil.createLabel(nePersistentType);
                        // Field types are added to tableToTypeMap but go through createIndexes
                        // directly, not generateType, so their parents are not visited here.
                        if (!tableToTypeMap.containsKey(schemaEntity)) {
                            tableToTypeMap.put(schemaEntity, nePersistentType);
                        }

                        createIndexes(schema, nePersistentType, entityNames);
                    }
                }
            });
        } catch (Throwable t) {
            logger.error("Error during index creation: " + nodeEntityPersistentType, t);
        }
    }

    /**
     * Unwraps nested collections recursively; a collection of collections of an entity returns the
     * entity type.
     */
    private PersistentType findPersistentType(PersistentType persistentType) {

        if (persistentType.isCollectionType()) {
            CollectionPersistentType collectionPersistentType = (CollectionPersistentType) persistentType;
            return findPersistentType(collectionPersistentType.getValueType());
        } else {
            return persistentType;
        }
    }

    /**
     * A type with no key field gets no key index and no key field registration.
     */
    private void createPrimaryKey(String schema, NodeEntityPersistentType nodeEntityPersistentType) {

        if (nodeEntityPersistentType.getKeyPersistentField() == null) {
            return;
        }
        logger.debug("createPrimaryKey: {} - {}", schema, nodeEntityPersistentType);

        String entityName = GraphUtil.createLabel(nodeEntityPersistentType);

        List<String> keyFieldNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        // Keys [id] give a unique index on id. Keys [a, b] give a unique index on
        // GraphConstants.UNIQUE_FIELD plus non-unique indexes on a and b. An empty key list also
        // falls back to UNIQUE_FIELD, with no per-field indexes.
        String keyFieldName = keyFieldNames.size() == 1 ? keyFieldNames.get(0) : GraphConstants.UNIQUE_FIELD;
        getCurrentGraph().createIndex(entityName, keyFieldName, true, true);
        if (keyFieldNames.size() > 1) {
            keyFieldNames.forEach(fieldName -> {
                getCurrentGraph().createIndex(entityName, fieldName, false, false);
            });
        }

        // Records which field holds the key for the label; dropType later removes it with
        // unregisterKeyField.
        graphSchemaInfo.registerKeyField(entityName, keyFieldName);
    }

    /**
     * Labels come from the schema and the index's table name rather than from the entity type,
     * unlike the primary key.
     */
    private void createIndices(String schema, IndexType indexType) {

        logger.debug("createIndices: {} - {}", schema, indexType);

        // A unique index type gets one unique index per field, not one spanning all fields;
        // non-unique types get one plain index per field.
        if (indexType.isUnique()) {
            for (PersistentField field : indexType.getFields()) {
                String fieldName = field.getColumnName();
                String entityName = GraphUtil.createLabel(schema, indexType.getTableName());
                getCurrentGraph().createIndex(entityName, fieldName, true, false);
            }
        } else {
            indexType.getFields().forEach(field -> {

                String entityName = GraphUtil.createLabel(schema, indexType.getTableName());
                getCurrentGraph().createIndex(entityName, field.getColumnName(), false, false);
            });
        }
    }

    @Transactional
    private void dropIndexes(String schema, NodeEntityPersistentType nodeEntityPersistentType) {

        try {
            logger.debug("Looking for primary key: {}", nodeEntityPersistentType.getTypeName());
            dropPrimaryKey(schema, nodeEntityPersistentType);

            List<IndexType> indexTypes = nodeEntityPersistentType.getIndexes();
            for (IndexType indexType : indexTypes) {
                dropIndices(schema, indexType);
            }

            logger.debug("Persisting changes to schema");
        } catch (Throwable t) {
            logger.error("Error during index creation: " + nodeEntityPersistentType, t);
        }
    }

    private void dropPrimaryKey(String schema, NodeEntityPersistentType nodeEntityPersistentType) {

        // types without a key field never had a primary key index created
        if (nodeEntityPersistentType.getKeyPersistentField() == null) {
            return;
        }
        logger.debug("createPrimaryKey: {} - {}", schema, nodeEntityPersistentType);

        String entityName = GraphUtil.createLabel(nodeEntityPersistentType);
        List<String> keyFieldNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        // Follows the same size rule as createPrimaryKey, so any size other than one drops the
        // UNIQUE_FIELD index plus one index per key field.
        if (keyFieldNames.size() == 1) {
            String fieldName = keyFieldNames.get(0);
            getCurrentGraph().dropIndex(entityName, fieldName, true);
        } else {
            getCurrentGraph().dropIndex(entityName, GraphConstants.UNIQUE_FIELD, true);
            keyFieldNames.forEach(fieldName -> {
                getCurrentGraph().dropIndex(entityName, fieldName, false);
            });
        }
    }

    private void dropIndices(String schema, IndexType indexType) {

        logger.debug("createIndices: {} - {}", schema, indexType);

        if (indexType.isUnique()) {
            for (PersistentField field : indexType.getFields()) {
                String fieldName = field.getColumnName();
                String entityName = GraphUtil.createLabel(schema, indexType.getTableName());
                getCurrentGraph().dropIndex(entityName, fieldName, true);
            }
        } else {
            indexType.getFields().forEach(field -> {

                String entityName = GraphUtil.createLabel(schema, indexType.getTableName());
                getCurrentGraph().dropIndex(entityName, field.getColumnName(), false);
            });
        }
    }

    @Transactional
    private void dropTypeData(NodeEntityPersistentType nodeEntityPersistentType) {
        Graph graph = getCurrentGraph();
        Delete delete = statementBuilder.delete(nodeEntityPersistentType.getType());
        GraphStatement statement = graphStatementFactory.create(delete);
        GraphResult result = graph.execute(statement);
        graphSupport.removeNodes(graph, result);
    }

    /**
     * Throws PersistenceException when no Graph is bound under transactionFactory for the current
     * thread, which happens outside a transaction.
     */
    private Graph getCurrentGraph() {

        Graph graph = (Graph) TransactionSynchronizationManager.getResource(transactionFactory);
        if (graph == null) {
            throw new PersistenceException("No current transaction");
        }
        return graph;
    }
}
