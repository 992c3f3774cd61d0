/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * A Spring transaction manager: it begins a Neo4j transaction and binds its graph under the database,
 * the GraphTransactionFactory, for the transaction's length.
 */
package com.pb.spectrum.graph.embedded;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EmbeddedTransactionManager extends AbstractPlatformTransactionManager {

	private final EmbeddedGraphDatabase database;

	public EmbeddedTransactionManager(EmbeddedGraphDatabase database) {
		this.database = database;
	}

	@Override
	protected Object doGetTransaction() {
		return new AtomicReference<>((EmbeddedGraph) TransactionSynchronizationManager.getResource(database));
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		return graph(transaction) != null;
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		EmbeddedGraph graph = new EmbeddedGraph(database, database.begin());
		holder(transaction).set(graph);
		TransactionSynchronizationManager.bindResource(database, graph);
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		graph(status.getTransaction()).transaction().commit();
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		graph(status.getTransaction()).transaction().rollback();
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		TransactionSynchronizationManager.unbindResource(database);
		graph(transaction).transaction().close();
	}

	@SuppressWarnings("unchecked")
	private static AtomicReference<EmbeddedGraph> holder(Object transaction) {
		return (AtomicReference<EmbeddedGraph>) transaction;
	}

	private static EmbeddedGraph graph(Object transaction) {
		return holder(transaction).get();
	}
}
