/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * The database, in the folder that the setting names (a temporary one when none is named), with the two
 * procedures of GraphProcedures. It begins the transactions and keeps the key field of each label.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.schema.ConstraintDefinition;
import org.neo4j.io.fs.FileUtils;
import org.neo4j.kernel.api.procedure.GlobalProcedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

public class EmbeddedGraphDatabase implements GraphTransactionFactory, GraphSchemaInfo {

	static final String KEY_PREFIX = "key_";

	private final Path home;
	private final boolean temporary;
	private final DatabaseManagementService management;
	private final GraphDatabaseService database;
	private final Map<String, String> keyFields = new ConcurrentHashMap<>();

	public EmbeddedGraphDatabase(String directory) throws Exception {
		temporary = directory == null || directory.isEmpty();
		home = temporary ? Files.createTempDirectory("spectrum-graph") : Paths.get(directory);
		management = new DatabaseManagementServiceBuilder(home)
				.setConfig(GraphDatabaseSettings.pagecache_memory, 64L * 1024 * 1024)
				.build();
		database = management.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
		((GraphDatabaseAPI) database).getDependencyResolver().resolveDependency(GlobalProcedures.class)
				.registerProcedure(GraphProcedures.class);
		// the key fields that earlier runs created constraints for
		try (Transaction tx = database.beginTx()) {
			for (ConstraintDefinition constraint : tx.schema().getConstraints()) {
				if (constraint.getName().startsWith(KEY_PREFIX)) {
					keyFields.put(constraint.getLabel().name(), constraint.getPropertyKeys().iterator().next());
				}
			}
		}
	}

	public void shutdown() throws IOException {
		management.shutdown();
		if (temporary) {
			FileUtils.deleteDirectory(home);
		}
	}

	Transaction begin() {
		return database.beginTx();
	}

	/** runs a schema change in a transaction of its own */
	void schema(String statement) {
		try (Transaction tx = database.beginTx()) {
			tx.execute(statement).close();
			tx.commit();
		}
	}

	@Override
	public String getKeyField(Set<String> labels) {
		return labels.stream().map(keyFields::get).filter(field -> field != null).findFirst().orElse(null);
	}

	@Override
	public Map<String, String> getKeyFields() {
		return keyFields;
	}

	@Override
	public boolean isLabelExist(String label) {
		return keyFields.containsKey(label);
	}

	@Override
	public void registerKeyField(String label, String keyField) {
		keyFields.put(label, keyField);
	}

	@Override
	public void unregisterKeyField(String label) {
		keyFields.remove(label);
	}
}
