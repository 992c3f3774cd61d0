/*
 * Runs a complete demonstration. It starts a Spring context from two classpath XML files and gets
 * an entity manager for the "Example Library" schema. It registers Author and Book inside one
 * transaction, then stores two books that share one author. Finally it reads one book back by its
 * ISBN and lists that author's books ordered by year. Registration runs before the persist calls,
 * so both types are known to the manager when books and their authors are stored.
 */
package com.pb.spectrum.example;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.EntityManagerFactory;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Loads the graph provider's and the core's contexts, stores books of a schema, and reads them back.
 */
public class PersistenceExample {

	public static void main(String[] args) {
		// Try-with-resources closes the context, and with it its beans, when main ends or throws.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"spectrum-graph-provider.xml", "spectrum-persistence-context.xml")) {
			EntityManager entityManager = context.getBean(EntityManagerFactory.class).createEntityManager("Example Library");

			// the schema generator works on the graph of the current transaction
			new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
				entityManager.registerEntity(Author.class);
				// Chapter is not registered on its own here; it appears only as Book's embedded
				// chapters field.
				entityManager.registerEntity(Book.class);
			});

			// Both books take this one Author, so both WRITTEN_BY references carry the same key,
			// "Ada Lovelace".
			Author ada = new Author("Ada Lovelace", 1815);
			entityManager.persist(new Book("978-0-00-000001-1", "Notes on the Analytical Engine", 1843, ada,
					Arrays.asList(new Chapter("The Engine", 12), new Chapter("Note G", 9))));
			entityManager.persist(new Book("978-0-00-000002-8", "Sketch of the Engine", 1842, ada,
					Arrays.asList(new Chapter("Translation", 20))));

			// The key is the ISBN, Book's @Id field.
			System.out.println("Found by key: " + entityManager.find(Book.class, "978-0-00-000001-1"));

			Select select = entityManager.createStatementBuilder().select(Book.class);
			// "author.name" filters through Book's author relationship to Author's name. The bind
			// marker is filled by the parameter added after it.
			select.where(StatementBuilder.eq("author.name", StatementBuilder.bindMarker())).addParameter("Ada Lovelace");
			// Ordering by year prints the 1842 book before the 1843 one.
			select.orderBy("year");
			System.out.println("Books by Ada Lovelace, oldest first:");
			for (Object book : entityManager.createQuery(select).execute()) {
				System.out.println("  " + book);
			}
		}
	}
}
