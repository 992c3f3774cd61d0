package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.EntityManagerFactory;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The wired core on the stand-in graph database: one Spring context and one database for all tests.
 * Each test class keeps to a schema and entity classes of its own.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {"classpath:spectrum-graph-provider.xml", "classpath:spectrum-persistence-context.xml"})
public abstract class PersistenceTestSupport {

	// Tests fetch the graph provider from this context to read the store directly, around the
	// entity manager.
	@Autowired
	protected ApplicationContext context;

	@Autowired
	protected EntityManagerFactory entityManagerFactory;

	@Autowired
	protected PlatformTransactionManager transactionManager;

	/** the entity manager of the schema, with the classes registered in a transaction */
	protected EntityManager entityManager(String schema, Class<?>... entityClasses) {
		// The manager is created outside any transaction; only registration runs inside one.
		EntityManager entityManager = entityManagerFactory.createEntityManager(schema);
		// Registration commits in its own transaction before the test body uses the manager.
		inTransaction(() -> {
			for (Class<?> entityClass : entityClasses) {
				entityManager.registerEntity(entityClass);
			}
		});
		return entityManager;
	}

	protected void inTransaction(Runnable work) {
		// Each call is a separate transaction. It commits when work returns and rolls back if work
		// throws a runtime exception.
		new TransactionTemplate(transactionManager).executeWithoutResult(status -> work.run());
	}
}
