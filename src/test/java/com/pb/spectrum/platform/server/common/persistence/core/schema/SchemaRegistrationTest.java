/*
 * Checks what registering a type with the entity manager leaves in the graph: key constraints and
 * indexes, seed data, graph schemas and the converted schema name. It also checks what
 * unregistering and the JMX dump do. Each test builds its own entity manager from a display name,
 * which becomes the schema prefix of the labels; for example, "Schema Reg Dump" gives
 * "schema_reg_dump_SchemaRegDumpItem". The store is then read directly, through raw Cypher in
 * cypher and indexes, through getGraphSchemas, or through the XML file the dump writes under the
 * repository directory.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import static org.junit.Assert.*;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.SchemaEdge;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Emitter;
import com.pb.spectrum.api.persistence.graph.spi.EmitterContext;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;
import com.pb.spectrum.platform.server.common.persistence.core.entity.EntityManagerLookup;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.SeedDataList;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.junit.Test;

public class SchemaRegistrationTest extends PersistenceTestSupport {

	@XmlTransient
	public abstract static class Bean {
		abstract List<Object> values();

		@Override
		public boolean equals(Object o) {
			// The same runtime class is required, so a SchemaRegParent never equals a
			// SchemaRegChild with the same name and amount.
			return o != null && o.getClass() == getClass() && values().equals(((Bean) o).values());
		}

		@Override
		public int hashCode() {
			return values().hashCode();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + values();
		}
	}

	/** a name key and an amount, for the entity classes below (each kept to one schema) */
	@XmlTransient
	@XmlAccessorType(XmlAccessType.FIELD)
	public abstract static class Named extends Bean {
		/**
		 * The key; registration makes a uniqueness constraint on it, which indexes shows as
		 * "name!".
		 */
		@Id(autoGenerate = false)
		String name;
		@Property(encrypted = false)
		int amount;

		List<Object> values() {
			return Arrays.asList(name, amount);
		}
	}

	/**
	 * Fills the two fields and returns the same bean, so a subclass instance can be made and set
	 * in one expression.
	 */
	static <T extends Named> T named(T bean, String name, int amount) {
		bean.name = name;
		bean.amount = amount;
		return bean;
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegLookupItem extends Named {
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegDumpItem extends Named {
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegDumpOther extends Named {
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegMistakeItem extends Named {
	}

	/**
	 * Two unique indexes and one plain index, besides the id key. The expected index entries use
	 * the stored property names, so serial shows as "serial_no!".
	 */
	@NodeEntity(readOnly = false)
	@Indexes({@Index(fields = {"code"}, unique = true), @Index(fields = {"serial"}, unique = true),
			@Index(fields = {"shelf"}, unique = false)})
	public static class SchemaRegTicket extends Bean {
		@Id(autoGenerate = false)
		String id;
		@Property(encrypted = false)
		String code;
		@Property(encrypted = false, name = "serial_no")
		String serial;
		@Property(encrypted = false)
		String shelf;

		public SchemaRegTicket() {
		}

		SchemaRegTicket(String id, String code, String serial, String shelf) {
			this.id = id;
			this.code = code;
			this.serial = serial;
			this.shelf = shelf;
		}

		List<Object> values() {
			return Arrays.asList(id, code, serial, shelf);
		}
	}

	/**
	 * With the name key this gives three entries, "name!", "code!" and "amount", all of which
	 * unregistering must drop.
	 */
	@NodeEntity(readOnly = false)
	@Indexes({@Index(fields = {"code"}, unique = true), @Index(fields = {"amount"}, unique = false)})
	public static class SchemaRegVoucher extends Named {
		@Property(encrypted = false)
		String code;
	}

	/**
	 * As the key of SchemaRegSeat, its fields are indexed as key_row and key_number. The
	 * constraint sits on a property named _unique, which getKeyFields also reports as the seat's
	 * key field.
	 */
	@CompositeId
	public static class SchemaRegSeatKey {
		@Property(encrypted = false)
		String row;
		@Property(encrypted = false)
		int number;
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegSeat {
		@Id(autoGenerate = false)
		SchemaRegSeatKey key;
	}

	/**
	 * Has no key of its own and appears here only as the embedded lines of SchemaRegOrder, which
	 * the graph schema must list as one outgoing embedded edge to this label.
	 */
	@NodeEntity(readOnly = false)
	public static class SchemaRegLine {
		@Property(encrypted = false)
		String text;
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegOrder {
		@Id(autoGenerate = false)
		String id;
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		List<SchemaRegLine> lines;
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegParent extends Named {
	}

	/**
	 * Not a node entity itself; registering SchemaRegChild is expected to register SchemaRegParent
	 * above it as well, with a graph schema and its own name index.
	 */
	public static class SchemaRegMiddle extends SchemaRegParent {
	}

	@NodeEntity(readOnly = false)
	public static class SchemaRegChild extends SchemaRegMiddle {
	}

	/**
	 * Read-only, so no graph schema may be listed for it.
	 */
	@NodeEntity(readOnly = true)
	public static class SchemaRegView {
		@Id(autoGenerate = false)
		String id;
	}

	public static class SchemaRegPojo {
		@Property(encrypted = false)
		String name;
	}

	// ---- the jobs

	@Test
	public void registerEntityPersistsSeedDataOfNewTypeOnce() {
		EntityManager em = entityManager("Schema Reg Seed", SchemaRegSeededGadget.class);
		// Creating the entity manager already stored both seed entries of the new type.
		assertEquals(new SchemaRegSeededGadget("seed-widget", 7), em.find(SchemaRegSeededGadget.class, "seed-widget"));
		assertEquals(new SchemaRegSeededGadget("seed-sprocket", 3), em.find(SchemaRegSeededGadget.class, "seed-sprocket"));

		// the type is no longer new: registering again must not store the seed data over the changed entity
		em.persist(new SchemaRegSeededGadget("seed-widget", 70));
		// Runs inside inTransaction, as every direct registerEntity or unregisterEntity call in
		// this class does.
		inTransaction(() -> em.registerEntity(SchemaRegSeededGadget.class));
		assertEquals(new SchemaRegSeededGadget("seed-widget", 70), em.find(SchemaRegSeededGadget.class, "seed-widget"));
	}

	@Test
	public void unregisterEntityDeletesEntitiesDropsIndexesAndGraphSchema() {
		EntityManager em = entityManager("Schema Reg Unregister", SchemaRegVoucher.class);
		String label = "schema_reg_unregister_SchemaRegVoucher";
		for (String key : Arrays.asList("v1", "v2")) {
			SchemaRegVoucher voucher = named(new SchemaRegVoucher(), key, 1);
			voucher.code = "code-" + key;
			em.persist(voucher);
		}
		// The key constraint plus the two @Index entries of SchemaRegVoucher.
		assertEquals(new HashSet<>(Arrays.asList("name!", "code!", "amount")), indexes(label));

		inTransaction(() -> em.unregisterEntity(SchemaRegVoucher.class));
		// The label's vertices are gone, and so are its constraints, its indexes and its graph
		// schema.
		assertEquals(Arrays.asList(0L), cypher("MATCH (n:`" + label + "`) RETURN count(n) AS v"));
		assertEquals(new HashSet<>(), indexes(label));
		assertNull(graphSchema(em, label));
		try {
			// Persisting the unregistered type must throw PersistenceException; the empty catch is
			// where the test passes.
			em.persist(named(new SchemaRegVoucher(), "v3", 3));
			fail("an unregistered type is refused");
		} catch (PersistenceException expected) {
		}
	}

	@Test
	public void graphSchemasListRegisteredTypes() {
		EntityManager em = entityManager("Schema Reg Graphs", SchemaRegOrder.class);
		GraphSchema schema = graphSchema(em, "schema_reg_graphs_SchemaRegOrder");
		assertNotNull(schema);
		// The embedded list field becomes one edge whose type is the field name "lines".
		assertEquals(1, schema.getVertex().getEdges().size());
		SchemaEdge edge = schema.getVertex().getEdges().get(0);
		assertEquals(Arrays.asList("lines", Direction.OUTGOING, true, "schema_reg_graphs_SchemaRegLine"),
				Arrays.asList(edge.getType(), edge.getDirection(), edge.isEmbedded(), edge.getVertex().getLabel()));
	}

	@Test
	public void dumpEntitiesOverJmxWritesEntitiesOrderedByKeyAsSeedData() throws Exception {
		EntityManager em = entityManager("Schema Reg Dump", SchemaRegDumpItem.class);
		// Persisted out of key order (c, a, b). The dump must write them by key (a, b, c), which
		// is items 1, 2, 0.
		List<SchemaRegDumpItem> items = Arrays.asList(named(new SchemaRegDumpItem(), "c", 3),
				named(new SchemaRegDumpItem(), "a", 1), named(new SchemaRegDumpItem(), "b", 2));
		items.forEach(em::persist);
		// dumpFile deletes any earlier file, so the file read below was written by this dump.
		File file = dumpFile("schema_reg_dump", "SchemaRegDumpItem");

		dumpOverJmx("SchemaRegDumpItem");
		// SchemaRegDumpItem joins the JAXB context so that the entries unmarshal as that class and
		// can be compared with equals.
		SeedDataList read = (SeedDataList) JAXBContext.newInstance(SeedDataList.class, SchemaRegDumpItem.class)
				.createUnmarshaller().unmarshal(file);
		assertEquals(Arrays.asList(items.get(1), items.get(2), items.get(0)), read.getEntries());
	}

	// ---- the rules

	@Test
	public void createEntityManagerConvertsSchemaNameAndLookupFindsEitherSpelling() {
		EntityManager em = entityManager("Schema Reg Lookup", SchemaRegLookupItem.class);
		EntityManagerLookup lookup = (EntityManagerLookup) entityManagerFactory;
		// Both the display name and its converted form find the very same instance.
		assertSame(em, lookup.findEntityManager("Schema Reg Lookup"));
		assertSame(em, lookup.findEntityManager("schema_reg_lookup"));

		em.persist(named(new SchemaRegLookupItem(), "looked-up", 1));
		assertEquals(Arrays.asList("looked-up"),
				cypher("MATCH (n:`schema_reg_lookup_SchemaRegLookupItem`) RETURN n.name AS v"));
	}

	@Test
	public void registerEntityCreatesKeyConstraintsAndIndexesThatRefuseDuplicates() {
		EntityManager em = entityManager("Schema Reg Indexes", SchemaRegTicket.class, SchemaRegSeat.class);
		// id is the key; code and serial are unique, with serial stored as serial_no; shelf has a
		// plain index.
		assertEquals(new HashSet<>(Arrays.asList("id!", "code!", "serial_no!", "shelf")),
				indexes("schema_reg_indexes_SchemaRegTicket"));
		// A composite key gives a constraint on _unique and one index per key field.
		assertEquals(new HashSet<>(Arrays.asList("_unique!", "key_row", "key_number")), indexes("schema_reg_indexes_SchemaRegSeat"));
		GraphSchemaInfo info = context.getBean("graphSchemaInfo", GraphSchemaInfo.class);
		assertEquals("_unique", info.getKeyFields().get("schema_reg_indexes_SchemaRegSeat"));
		assertEquals("id", info.getKeyFields().get("schema_reg_indexes_SchemaRegTicket"));

		SchemaRegTicket first = new SchemaRegTicket("t1", "code-1", "serial-1", "shelf-1");
		em.persist(first);
		// t2 reuses code-1 and t3 reuses serial-1. Each persist must throw and leave nothing
		// stored under the new id.
		for (SchemaRegTicket duplicate : Arrays.asList(new SchemaRegTicket("t2", "code-1", "serial-2", "shelf-1"),
				new SchemaRegTicket("t3", "code-3", "serial-1", "shelf-1"))) {
			try {
				em.persist(duplicate);
				fail("a duplicate value of a unique index is refused: " + duplicate);
			} catch (RuntimeException expected) {
			}
			assertNull(em.find(SchemaRegTicket.class, duplicate.id));
		}
		// a non-unique index accepts the same value
		SchemaRegTicket sameShelf = new SchemaRegTicket("t4", "code-4", "serial-4", "shelf-1");
		em.persist(sameShelf);
		assertEquals(sameShelf, em.find(SchemaRegTicket.class, "t4"));
		// The refused duplicates leave the first ticket as it was.
		assertEquals(first, em.find(SchemaRegTicket.class, "t1"));
	}

	@Test
	public void registerEntityRegistersNodeEntityParentsButListsNoReadOnlyType() {
		EntityManager em = entityManager("Schema Reg Parents", SchemaRegChild.class, SchemaRegView.class);
		assertNotNull(graphSchema(em, "schema_reg_parents_SchemaRegChild"));
		assertNotNull(graphSchema(em, "schema_reg_parents_SchemaRegParent"));
		// The read-only view gets no graph schema, while the child and its node-entity parent each
		// get one.
		assertNull(graphSchema(em, "schema_reg_parents_SchemaRegView"));
		// the parent is a registered type of its own
		SchemaRegParent parent = named(new SchemaRegParent(), "parent-1", 5);
		em.persist(parent);
		assertEquals(parent, em.find(SchemaRegParent.class, "parent-1"));
		// The parent has just its name key index.
		assertEquals(new HashSet<>(Arrays.asList("name!")), indexes("schema_reg_parents_SchemaRegParent"));
	}

	@Test
	public void harmlessMistakesRegisterNoNonEntityAndDumpOnlyNamedRegisteredEntities() throws Exception {
		EntityManager em = entityManager("Schema Reg Mistakes", SchemaRegDumpOther.class, SchemaRegMistakeItem.class);
		// Neither a plain class nor String may be registered.
		for (Class<?> notAnEntity : Arrays.asList(SchemaRegPojo.class, String.class)) {
			try {
				inTransaction(() -> em.registerEntity(notAnEntity));
				fail("not a @NodeEntity: " + notAnEntity);
			} catch (IllegalArgumentException expected) {
			}
		}
		em.persist(named(new SchemaRegDumpOther(), "o", 1));
		File other = dumpFile("schema_reg_mistakes", "SchemaRegDumpOther");
		File item = dumpFile("schema_reg_mistakes", "SchemaRegMistakeItem");
		File unknown = dumpFile("schema_reg_mistakes", "SchemaRegUnknown");

		// Comma-separated names. The unknown name is passed over without failing the call, and the
		// registered SchemaRegDumpOther is written. SchemaRegMistakeItem, registered but not
		// named, is not written.
		dumpOverJmx("SchemaRegUnknown,SchemaRegDumpOther");
		assertTrue(other.exists());
		assertFalse(item.exists());
		assertFalse(unknown.exists());
	}

	// ---- helpers

	private static GraphSchema graphSchema(EntityManager em, String label) {
		// The first listed schema whose vertex has this label, or null when none does.
		return em.getGraphSchemas().stream().filter(s -> s.getVertex().getLabel().equals(label)).findFirst().orElse(null);
	}

	/** the indexed properties of a label, "!" marking those of a uniqueness constraint */
	private Set<Object> indexes(String label) {
		// Keeps only index rows on exactly this one label. Each row gives its first property, plus
		// "!" when a constraint owns it, and the set drops order and repeats.
		return new HashSet<>(cypher("SHOW INDEXES YIELD labelsOrTypes, properties, owningConstraint WHERE labelsOrTypes = ['"
				+ label + "'] RETURN properties[0] + CASE WHEN owningConstraint IS NULL THEN '' ELSE '!' END AS v"));
	}

	/** a raw statement on the stand-in database, to look at what the core left there */
	private List<Object> cypher(String text) {
		// Emits the text as is and adds no parameters, so the text must be a complete statement.
		// The caller reads column v, so every query here names its result v.
		class Raw implements GraphStatement, Emitter {
			@Override
			public void emit(StringBuilder builder, EmitterContext ctx) {
				builder.append(text);
			}
		}
		return context.getBean("graphProvider", GraphProvider.class).getGraph().query(new Raw()).get("v", Object.class);
	}

	private static File dumpFile(String schema, String entity) {
		// For example, dump/schema_reg_dump/SchemaRegDumpItem-entities.xml under the repository
		// directory property. With the property unset, File takes the path as relative.
		File file = new File(System.getProperty("g1.server.repository.dir"), "dump/" + schema + "/" + entity + "-entities.xml");
		// The result of delete is ignored because a missing file is fine; exists() afterwards then
		// tells only about the dump that follows.
		file.delete();
		return file;
	}

	private static void dumpOverJmx(String entities) throws Exception {
		// Calls the dumpEntities operation of the factory's MBean with one String. The signature
		// array lets the server match the operation, and an unregistered MBean makes invoke throw.
		ManagementFactory.getPlatformMBeanServer().invoke(
				new ObjectName("com.pb.spectrum.platform.common.persistence:manager=EntityManagerFactory"), "dumpEntities",
				new Object[] {entities}, new String[] {String.class.getName()});
	}
}
