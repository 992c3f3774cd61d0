/*
 * Carries out persistence for one schema: it looks up an entity mapper, has it build a command,
 * and passes that command to the graph executor. Queries follow the same path, with the mapper
 * turning select or graph statements into Query objects. Registering an entity class first
 * registers its annotated superclasses, records the class under a cleaned table name and tells the
 * schema manager. Seed data is persisted when the class was new to the schema. Those recorded
 * names drive dumpRepository, which writes each entity's rows to an XML file. The setters and
 * initialize must run before other calls.
 */
package com.pb.spectrum.platform.server.common.persistence.core.entity.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.TableNameConverter;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapper;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityMapperManager;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.StatementBuilderImpl;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.SeedDataList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

class EntityManagerImpl implements EntityManager {

	private static final Log log = LogFactory.getLog(EntityManagerImpl.class);
	/**
	 * Dump root: the g1.server.repository.dir system property, read once at class load, or the
	 * working directory when it is unset.
	 */
	private static final String REPO_DIR = System.getProperty("g1.server.repository.dir") != null ? System.getProperty("g1.server.repository.dir") : ".";

	private String schema;
	private EntityMapperManager entityMapperManager;
	private GraphExecutor graphExecutor;
	private SchemaManager schemaManager;
	/**
	 * Created on the first createStatementBuilder call and reused by every later call.
	 */
	private StatementBuilder statementBuilder;
	/**
	 * Maps cleaned table name to entity class; filled only by registerEntity and read by
	 * dumpRepository.
	 */
	private Map<String, Class<?>> registeredEntities = Collections
			.synchronizedMap(new HashMap<String, Class<?>>());

	public EntityManagerImpl() {
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	void setEntityMapperManager(EntityMapperManager entityMapperManager) {
		this.entityMapperManager = entityMapperManager;
	}

	void setGraphExecutor(GraphExecutor graphExecutor) {
		this.graphExecutor = graphExecutor;
	}

	void setSchemaManager(SchemaManager schemaManager) {
		this.schemaManager = schemaManager;
	}

	/**
	 * Needs setSchema and setSchemaManager first, since it passes the current schema to the schema
	 * manager.
	 */
	public void initialize() {
		this.schemaManager.generateSchema(this.schema);
	}

	public <T> T persist(T entity) throws PersistenceException {
		if (entity == null) {
			throw new IllegalArgumentException("entity cannot be null");
		}
		if (log.isDebugEnabled()) {
			log.debug("Persisting entity: " + entity + " for schema "
					+ this.schema);
		}
		// The mapper is chosen by the entity's runtime class, so a subclass instance gets its own
		// mapper rather than its parent's.
		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				this.schema, entity.getClass());
		Command cmd = entityMapper.createPersistCommand(this.schema, entity);
		this.graphExecutor.execute(cmd);
		// Returns the same instance it was given.
		return entity;
	}

	public <T> void remove(Class<T> entityClass, Object key)
			throws PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("Removing entity of class " + entityClass
					+ " with keys " + key + " for schema " + schema);
		}
		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				schema, entityClass);
		Command cmd = entityMapper
				.createRemoveCommand(schema, entityClass, key);
		this.graphExecutor.execute(cmd);
	}

	@Override
	public void remove(Delete delete) {
		if (log.isDebugEnabled()) {
			log.debug("Removing entities " + delete + " for schema " + schema);
		}

		// The cast requires a DeleteStatement; any other Delete implementation throws
		// ClassCastException.
		DeleteStatement deleteStatement = (DeleteStatement) delete;

		String cleanedTablename = cleanupTablename(deleteStatement.getTable());
		// Unlike the key-based remove, the mapper is looked up by the statement's cleaned table
		// name, while the command still targets this schema.
		EntityMapper entityMapper = entityMapperManager.getEntityMapper(
				cleanedTablename, deleteStatement.getEntityClass());
		Command cmd = entityMapper.createRemoveCommand(schema, deleteStatement);

		graphExecutor.execute(cmd);
	}

	@Override
	public void update(Update update) {
		if (log.isDebugEnabled()) {
			log.debug("Updating entities " + update + " for schema " + schema);
		}

		// As with delete, only an UpdateStatement is accepted, and the mapper comes from the
		// cleaned table name.
		UpdateStatement updateStatement = (UpdateStatement) update;

		String cleanedTablename = cleanupTablename(updateStatement.getTable());
		EntityMapper entityMapper = entityMapperManager.getEntityMapper(
				cleanedTablename, updateStatement.getEntityClass());
		Command cmd = entityMapper.createUpdateCommand(schema, updateStatement);

		graphExecutor.execute(cmd);
	}

	public void batchUpdate(List<Update> updates) {
		if (log.isDebugEnabled()) {
			log.debug("Updating number of entities  " + updates.size()
					+ " for schema " + schema);
		}

		// An empty list returns here, before the first element is read; a null list throws
		// NullPointerException on this size check.
		if (updates.size() == 0) {
			return;
		}

		List<UpdateStatement> updateStatements = new ArrayList<UpdateStatement>();

		for (Update update : updates) {
			updateStatements.add((UpdateStatement) update);
		}

		// The mapper comes from the first statement's entity class only, and every update in the
		// batch goes to that one mapper in a single command.
		UpdateStatement updateStatement = updateStatements.get(0);
		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				schema, updateStatement.getEntityClass());
		Command cmd = entityMapper.createUpdateCommand(schema, updateStatements);

		graphExecutor.execute(cmd);
	}

	@Transactional
	public <T> T find(Class<T> entityClass, Object key)
			throws PersistenceException {
		// A null key returns null without consulting any mapper.
		if (key == null) {
			return null;
		}

		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				this.schema, entityClass);
		return (T) entityMapper.find(key);
	}

	public StatementBuilder createStatementBuilder()
			throws PersistenceException {
		if (statementBuilder == null) {
			statementBuilder = new StatementBuilderImpl(schema);
		}
		return statementBuilder;
	}

	@SuppressWarnings("rawtypes")
	public <T> Query<T> createQuery(Select select) throws PersistenceException {
		SelectStatement selectStatement = (SelectStatement) select;
		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				this.schema, selectStatement.getEntityClass());
		return entityMapper.createQuery(selectStatement);
	}

	@SuppressWarnings("rawtypes")
	public <T> Query<T> createQuery(GraphStatement graphStatement,
			Class entityClass) throws PersistenceException {
		EntityMapper entityMapper = this.entityMapperManager.getEntityMapper(
				this.schema, entityClass);
		return entityMapper.createQuery(graphStatement);
	}

	@Override
	public void registerEntity(Class<?> entityType) {
		// The table name is the NodeEntity annotation's name, or the simple class name when that
		// name is empty.
		String tableName = getTablename(entityType);
		String cleanedTablename = cleanupTablename(tableName);
		this.registeredEntities.put(cleanedTablename, entityType);

		// Checked before the schema manager registers the type, so isNew reflects the state before
		// this call and seed data is inserted only once per new type.
		boolean isNew = !this.schemaManager.entityExists(this.schema,
				entityType);
		// register any parents and recursively their parents
		registerParents(entityType);
		// Parents are registered first, so a superclass is known to the schema manager before its
		// subclass.
		this.schemaManager.registerEntity(this.schema, entityType);
		if (isNew) {
			insertSeedData(entityType);
		}
	}

	@Override
	public void unregisterEntity(Class<?> entityType) {
		this.schemaManager.unregisterEntity(this.schema, entityType);
	}

	private void registerParents(Class<?> entityType) {
		// Walks up the superclass chain until Object. An annotated ancestor goes through
		// registerEntity, which continues the walk above it, while an unannotated one is skipped
		// over. Example: for C extends B extends A with only A annotated, A alone is registered.
		Class<?> parent = entityType.getSuperclass();
		if (!Object.class.equals(parent)) {
			if (parent.getAnnotation(NodeEntity.class) != null) {
				registerEntity(parent);
			} else {
				registerParents(parent);
			}
		}
	}

	@Transactional
	private void insertSeedData(Class<?> entityType) {
		// Each seed entity goes through persist, so it is saved with the mapper of its own runtime
		// class.
		List seedData = this.schemaManager.loadSeedData(entityType);
		if (seedData.size() > 0) {
			log.info("Persisting seed data for entity type: " + entityType
					+ " : " + seedData.size() + " entities");
		} else {
			log.debug("No seed data for entity type: " + entityType);
		}
		for (Object entity : seedData) {
			persist(entity);
		}
	}

	public Set<GraphSchema> getGraphSchemas() {
		return this.schemaManager.listGraphSchemas();
	}

	void dumpRepository(String entities) throws Exception {
		// Files land in REPO_DIR/dump/<schema>/<name>-entities.xml. Because mkdir creates only one
		// level, the dump directory is made before the schema directory.
		File dumpDir = new File(REPO_DIR + "/dump");
		if (!dumpDir.exists()) {
			dumpDir.mkdir();
		}
		File schemaDumpDir = new File(dumpDir, "/" + schema);
		if (!schemaDumpDir.exists()) {
			schemaDumpDir.mkdir();
		}

		List<String> entityList = new ArrayList<>();
		// A null or empty argument dumps every registered entity. Listed names must match cleaned
		// table names exactly, and unknown ones are skipped: in "a, b" the second name keeps its
		// leading space and is not found.
		if (entities != null && !entities.isEmpty()) {
			String[] splitEntities = entities.split(",");
			for (String entity : splitEntities) {
				if (registeredEntities.containsKey(entity)) {
					entityList.add(entity);
				}
			}
		} else {
			entityList.addAll(registeredEntities.keySet());
		}

		for (String entityName : entityList) {
			StatementBuilder statementBuilder = createStatementBuilder();
			Class<?> entityClass = registeredEntities.get(entityName);
			Select select = statementBuilder.select(entityClass);

			// The mapper is looked up by the entity name here, as in the statement-based remove
			// and update.
			EntityMapper entityMapper = entityMapperManager.getEntityMapper(entityName, entityClass);
			NodeEntityPersistentType nodeEntityPersistentType = entityMapper
					.getPersistentType();
			List<String> keyFieldNames = nodeEntityPersistentType
					.getKeyPersistentField().getFieldNames();
			// Rows are ordered by the key only when it has a single field; composite keys leave
			// the order to the query.
			if (keyFieldNames.size() == 1) {
				select.orderBy(keyFieldNames.get(0));
			}

			@SuppressWarnings("rawtypes")
			Query<?> query = createQuery(select);
			List<?> instances = query.execute().asList();

			SeedDataList dataList = new SeedDataList(instances);

			File entityDumpFile = new File(schemaDumpDir, entityName + "-entities.xml");
			// The file is overwritten each time. A failure for one entity is logged and the loop
			// moves on to the next.
			try (OutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(entityDumpFile, false))) {

				// The context includes both the wrapper list and the entity class so that the
				// list's elements can be marshalled.
				JAXBContext context = JAXBContext.newInstance(
						SeedDataList.class, entityClass);
				Marshaller marshaller = context.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
						Boolean.TRUE);
				marshaller.marshal(dataList, outputStream);
			} catch (Exception e) {
				log.error("Exception while dumping entity: " + entityName, e);
			}
		}
	}

	private String getTablename(Class<?> entityClass) {
		String tableName = null;
		NodeEntity nodeEntityAnnotation = entityClass
				.getAnnotation(NodeEntity.class);
		if (nodeEntityAnnotation != null) {
			tableName = nodeEntityAnnotation.name().isEmpty() ? entityClass
					.getSimpleName() : nodeEntityAnnotation.name();
		}
		return tableName;
	}

	private String cleanupTablename(String name) {
		// registerEntity, the statement-based remove and update, and the dump names all rely on
		// this same conversion to match one another.
		return TableNameConverter.convertTablename(name);
	}
}
