/*
 * Drives the entity manager end to end on one schema and checks that entities survive a persist
 * and a find with every field intact. Before each test, eight entity classes are registered.
 * Results are compared through Bean's field-by-field equality. The stored helper reads raw
 * vertices through the graph provider, so tests can check what actually reached the graph: label
 * prefixes, column names, converted and encrypted values, and the composite "_unique" key. Because
 * the database is shared, each test uses keys of its own (for example "job-find"), so nodes left
 * by other tests never match.
 */
package com.pb.spectrum.platform.server.common.persistence.core.entity;

import static org.junit.Assert.*;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.model.DataBean;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.junit.Before;
import org.junit.Test;

/** Entities through the wired core: persist, find by key and remove, for every property kind and key kind. */
public class EntityPersistenceTest extends PersistenceTestSupport {

	private static final String SCHEMA = "Entity Persistence";
	/**
	 * Prefix of the stored labels: stored() matches on LABEL + type, for example
	 * "entity_persistence_Note", and the Dog test expects the same prefix.
	 */
	private static final String LABEL = "entity_persistence_";

	private EntityManager em;

	@Before
	public void registerTypes() {
		// Each test gets a new entity manager with these classes registered in a transaction;
		// Unregistered is left out, and harmlessMistakesKeepTheirChecks relies on that.
		em = entityManager(SCHEMA, Note.class, Scalars.class, Structured.class, Columns.class, Generated.class,
				Paired.class, Dog.class, EncryptedNumber.class);
	}

	@Test
	public void persistThenFindReturnsAnEqualEntity() {
		em.persist(new Note("job-find", "hello", 3));
		// The result is an equal, separate instance; Bean.equals compares every field, so any
		// field that is lost or altered fails here.
		assertEquals(new Note("job-find", "hello", 3), em.find(Note.class, "job-find"));
	}

	@Test
	public void persistingTheSameKeyAgainUpdatesThatNodeInPlace() {
		em.persist(new Note("job-update", "first", 1));
		// The node id is read before the second persist, so the test can prove the node was
		// updated rather than deleted and created again.
		Long id = stored("Note", "code", "job-update").get(0).getId();
		// The text is null this time, and find must return null for it: a null field overwrites
		// the stored "first" instead of keeping it.
		em.persist(new Note("job-update", null, 2));

		assertEquals(new Note("job-update", null, 2), em.find(Note.class, "job-update"));
		List<Vertex> nodes = stored("Note", "code", "job-update");
		assertEquals(1, nodes.size());
		assertEquals(id, nodes.get(0).getId());
	}

	@Test
	public void removeDeletesOnlyThatEntity() {
		em.persist(new Note("job-remove", "gone", 1));
		// This key shares the prefix of the removed one, so removing by prefix, or removing every
		// Note, would fail the last assertion.
		em.persist(new Note("job-remove-kept", "kept", 2));
		em.remove(Note.class, "job-remove");

		assertNull(em.find(Note.class, "job-remove"));
		assertEquals(new Note("job-remove-kept", "kept", 2), em.find(Note.class, "job-remove-kept"));
	}

	@Test
	public void scalarPropertyKindsReadBackEqual() {
		Scalars s = new Scalars();
		s.key = "kinds-scalars";
		s.text = "text";
		// Negative, to check sign handling.
		s.count = -7;
		s.boxed = 42;
		// Larger than any int, so the long must not be narrowed.
		s.big = 9_000_000_000L;
		s.ratio = 2.5f;
		s.weight = 0.1;
		s.flag = true;
		// The timestamp has a 123 ms part, so the Date must keep millisecond precision.
		s.when = new java.util.Date(1_700_000_000_123L);
		// Zero and a negative byte; Bean uses deepEquals, so arrays compare by content.
		s.bytes = new byte[] {1, 0, -1};
		s.color = Color.GREEN;
		// Twenty integer digits and scale 2: BigDecimal.equals counts scale, so reading back
		// 12345678901234567890.5 would fail, and a double or long could not hold the value.
		s.amount = new BigDecimal("12345678901234567890.50");
		s.day = new Date(1_600_000_000_000L);
		s.stamp = new DateTime(1_600_000_000_456L);
		// Milliseconds into the day: 45_296_789 = 12 h (43_200_000) + 34 min (2_040_000) + 56 s
		// (56_000) + 789 ms.
		s.time = new Time(45_296_789L);
		em.persist(s);
		assertEquals(s, em.find(Scalars.class, "kinds-scalars"));
	}

	@Test
	public void collectionBeanAndDataBeanKindsReadBackEqual() {
		Structured s = new Structured();
		s.key = "kinds-structured";
		// The repeated "b" and the unsorted order must both survive, so the list is stored as a
		// sequence.
		s.tags = Arrays.asList("b", "a", "b");
		s.numbers = new HashSet<>(Arrays.asList(3, 1, 2));
		// Map.of gives no iteration order, but Map.equals ignores order, so only the entries
		// matter.
		s.counts = new LinkedHashMap<>(Map.of("x", 1, "y", -2));
		s.json = new JsonPart("json", 5);
		s.xml = new XmlPart("xml", 6);
		s.data = dataBean("first", 1);
		// a DataBean of a generic class, with a value left unset
		Map<String, Object> unset = new HashMap<>();
		// HashMap is used because Map.of rejects null values; the null "blob" of type "byte[]"
		// must read back as a null entry.
		unset.put("blob", null);
		s.tagged = new Tagged<>(Map.of("blob", "byte[]"), unset);
		em.persist(s);
		assertEquals(s, em.find(Structured.class, "kinds-structured"));

		// persisting again replaces the embedded DataBean instead of adding a second one
		s.data = dataBean("second", 2);
		em.persist(s);
		assertEquals(s, em.find(Structured.class, "kinds-structured"));
		// The lookup uses the label "DataBean", not "Record", so embedded DataBeans are stored
		// under that label whatever their subclass.
		assertTrue(stored("DataBean", "name", "first").isEmpty());
		// Exactly one node for the new value means the second persist replaced the old embedded
		// node instead of adding another.
		assertEquals(1, stored("DataBean", "name", "second").size());
	}

	@Test
	public void columnNameConverterAndEncryptionShapeTheStoredNode() {
		Columns c = new Columns();
		c.key = "columns";
		c.label = "Ada";
		c.mask = 255;
		c.secret = "s3cret";
		c.secretBytes = new byte[] {9, 8, 7};
		em.persist(c);
		assertEquals(c, em.find(Columns.class, "columns"));

		Vertex raw = stored("Columns", "key", "columns").get(0);
		assertEquals("Ada", raw.getProperty("display_name"));
		// The field name must not appear as a column when Property.name renames it.
		assertNull(raw.getProperty("label"));
		// HexConverter turns 255 into "ff" before storing.
		assertEquals("ff", raw.getProperty("mask"));
		Object secret = raw.getProperty("secret");
		assertTrue(secret instanceof String && !((String) secret).contains("s3cret"));
		Object secretBytes = raw.getProperty("secretBytes");
		assertTrue(secretBytes instanceof String);
		// The stored value is a string that differs from plain Base64 of the bytes, so the bytes
		// are encrypted, not only encoded.
		assertNotEquals(Base64.getEncoder().encodeToString(c.secretBytes), secretBytes);

		// only strings and byte arrays can be encrypted
		EncryptedNumber n = new EncryptedNumber();
		n.key = "encrypted-number";
		n.number = 5;
		// Registration in registerTypes succeeded, so the encrypted int is rejected only at
		// persist, somewhere in the cause chain.
		assertCause(IllegalArgumentException.class, "Unable to encrypt non-string or non-byte[] field",
				assertThrows(RuntimeException.class, () -> em.persist(n)));
	}

	@Test
	public void generatedAndCompositeKeysIdentifyTheirEntities() {
		Generated g = new Generated();
		g.text = "generated";
		em.persist(g);
		// The id was null before persist, so persist writes the generated key back into the passed
		// object; the pattern requires a lowercase 8-4-4-4-12 UUID.
		assertTrue(g.id, g.id != null && g.id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(g, em.find(Generated.class, g.id));

		Paired seven = new Paired(new PairKey("north", 7), "seven");
		Paired eight = new Paired(new PairKey("north", 8), "eight");
		em.persist(seven);
		em.persist(eight);
		assertEquals(seven, em.find(Paired.class, new PairKey("north", 7)));
		assertEquals(eight, em.find(Paired.class, new PairKey("north", 8)));
		// Same number but another region finds nothing, so every part of the composite key counts.
		assertNull(em.find(Paired.class, new PairKey("south", 7)));
		// The composite key is stored as its parts joined by "#", and each part as id_ plus the
		// field name.
		Vertex raw = stored("Paired", "_unique", "north#7").get(0);
		assertEquals("north", raw.getProperty("id_region"));
		// The stored number is read as any Number, because it need not come back as an Integer.
		assertEquals(7L, ((Number) raw.getProperty("id_number")).longValue());
	}

	@Test
	public void subclassCarriesItsParentsLabelsAndIsFoundThroughItsOwnClass() {
		Dog dog = new Dog();
		dog.name = "rex";
		dog.legs = 4;
		dog.breed = "collie";
		em.persist(dog);

		// The key field is declared in Animal; Dog, though Animal itself is never registered,
		// still finds by it.
		assertEquals(dog, em.find(Dog.class, "rex"));
		List<String> labels = stored("Dog", "name", "rex").get(0).getLabels();
		// containsAll allows further labels; what matters is that the parent's label is carried
		// too.
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList(LABEL + "Dog", LABEL + "Animal")));
	}

	@Test
	public void findOfAMissingOrNullKeyReturnsNull() {
		assertNull(em.find(Note.class, "never-stored"));
		// A null key gives null here, while persist rejects a null key.
		assertNull(em.find(Note.class, null));
	}

	@Test
	public void harmlessMistakesKeepTheirChecks() {
		// This one must throw IllegalArgumentException itself, not wrapped.
		assertThrows(IllegalArgumentException.class, () -> em.persist(null));
		assertCause(IllegalArgumentException.class, "Key cannot be null",
				assertThrows(RuntimeException.class, () -> em.persist(new Note(null, "keyless", 0))));
		assertCause(IllegalArgumentException.class, "Key cannot be null",
				assertThrows(RuntimeException.class, () -> em.persist(new Paired(null, "keyless"))));
		// Unregistered has a key preset, so the failure comes from the missing registration and
		// not from a null key.
		assertCause(PersistenceException.class, "Type has not been registered with schema",
				assertThrows(RuntimeException.class, () -> em.persist(new Unregistered())));
		assertCause(PersistenceException.class, "Type has not been registered with schema",
				assertThrows(RuntimeException.class, () -> em.find(Unregistered.class, "any")));
	}

	/** the stored nodes of the type whose column has the value, read through the provider */
	private List<Vertex> stored(String type, String column, Object value) {
		// The provider is looked up by its bean name in the test's Spring context.
		GraphProvider provider = (GraphProvider) context.getBean("graphProvider");
		// Matches (n:LABEL+type) where n.column equals the value and returns n from every matching
		// row. Outside a transaction, the provider's graph commits each statement.
		return provider.getGraph().query(provider.getGraphStatementBuilder()
				.match(Criteria.match("n", LABEL + type))
				.where(Operators.eq(Operands.field("n", column), Operands.value(value)))
				.returnValue(Results.alias("n"))).get("n", Vertex.class);
	}

	private static void assertCause(Class<? extends Throwable> type, String message, Throwable thrown) {
		// Walks the cause chain, because the expected exception may be wrapped at any depth.
		for (Throwable t = thrown; t != null; t = t.getCause()) {
			// Matches on a message prefix, so the message may carry more detail after it.
			if (type.isInstance(t) && t.getMessage() != null && t.getMessage().startsWith(message)) {
				return;
			}
		}
		// Keeps the thrown exception as the cause, so a failure shows what was actually raised.
		throw new AssertionError("expected " + type.getSimpleName() + " \"" + message + "\"", thrown);
	}

	private static Record dataBean(String name, int size) {
		// One column per type kind, including "json", whose value must read back as a JsonPart.
		Map<String, String> schema = Map.of("name", "string", "size", "integer", "price", "bigdecimal",
				"day", "date", "extra", "json");
		// The size goes into both "size" and the JsonPart, so two records differ in more than
		// their name.
		Map<String, Object> data = Map.of("name", name, "size", size, "price", new BigDecimal("9.99"),
				"day", new Date(86_400_000L), "extra", new JsonPart("inside", size));
		return new Record(schema, data);
	}

	/** equals, hashCode and toString over the instance fields of the class and its parents */
	@XmlTransient
	public abstract static class Bean {

		/**
		 * Collects the fields of the runtime class first, then those of each parent, stopping
		 * before Bean, so Dog's array is breed followed by name and legs.
		 */
		private Object[] values() {
			List<Object> values = new ArrayList<>();
			for (Class<?> c = getClass(); c != Bean.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						try {
							// Reads without setAccessible; every field of the beans here is
							// public.
							values.add(f.get(this));
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
			return values.toArray();
		}

		@Override
		public boolean equals(Object o) {
			// Demands the exact same class, so a Dog never equals an Animal with the same fields.
			return o != null && o.getClass() == getClass() && Arrays.deepEquals(values(), ((Bean) o).values());
		}

		@Override
		public int hashCode() {
			// deepHashCode agrees with deepEquals, so arrays hash by content.
			return Arrays.deepHashCode(values());
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + Arrays.deepToString(values());
		}
	}

	/**
	 * GREEN is the value stored in the scalar test.
	 */
	public enum Color { RED, GREEN }

	@NodeEntity(readOnly = false)
	public static class Note extends Bean {
		@Id(autoGenerate = false) public String code;
		@Property(encrypted = false) public String text;
		@Property(encrypted = false) public int rank;

		public Note() {
		}

		Note(String code, String text, int rank) {
			this.code = code;
			this.text = text;
			this.rank = rank;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Scalars extends Bean {
		@Id(autoGenerate = false) public String key;
		@Property(encrypted = false) public String text;
		@Property(encrypted = false) public int count;
		@Property(encrypted = false) public Integer boxed;
		@Property(encrypted = false) public long big;
		@Property(encrypted = false) public float ratio;
		@Property(encrypted = false) public double weight;
		@Property(encrypted = false) public boolean flag;
		@Property(encrypted = false) public java.util.Date when;
		@Property(encrypted = false) public byte[] bytes;
		@Property(encrypted = false) public Color color;
		@Property(encrypted = false) public BigDecimal amount;
		@Property(encrypted = false) public Date day;
		@Property(encrypted = false) public DateTime stamp;
		@Property(encrypted = false) public Time time;
	}

	/**
	 * Has no persistence annotations; it is stored as a property value of Structured, and inside
	 * the DataBean under the "json" type.
	 */
	@JsonTypeName("jsonPart")
	public static class JsonPart extends Bean {
		public String name;
		public int size;

		public JsonPart() {
		}

		JsonPart(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	@XmlRootElement
	@XmlType
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class XmlPart extends Bean {
		public String name;
		public int size;

		public XmlPart() {
		}

		XmlPart(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Structured extends Bean {
		@Id(autoGenerate = false) public String key;
		@Property(encrypted = false) public List<String> tags;
		@Property(encrypted = false) public Set<Integer> numbers;
		@Property(encrypted = false) public Map<String, Integer> counts;
		@Property(encrypted = false) public JsonPart json;
		@Property(encrypted = false) public XmlPart xml;
		/**
		 * An embedded value on an outgoing edge; the re-persist test shows it is replaced, not
		 * added.
		 */
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		public Record data;
		/**
		 * Its field type is a parameterized type, Tagged<String>, not a plain class.
		 */
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		public Tagged<String> tagged;
	}

	/** a DataBean of this test's own, with the (schema, data) constructor */
	public static class Record extends DataBean {
		public Record(Map<String, String> schema, Map<String, Object> data) {
			super(schema, data);
		}
	}

	/** a DataBean of a generic class */
	public static class Tagged<T> extends Record {
		public Tagged(Map<String, String> schema, Map<String, Object> data) {
			super(schema, data);
		}
	}

	/** stores an int as its hexadecimal string */
	public static class HexConverter implements FieldConverter<Integer, String> {
		@Override
		public String marshal(Integer value) {
			// For example, 255 becomes "ff".
			return Integer.toHexString(value);
		}

		@Override
		public Integer unmarshal(String value) {
			// Reads the stored text back in base 16, so "ff" gives 255.
			return Integer.parseInt(value, 16);
		}
	}

	@NodeEntity(readOnly = false)
	public static class Columns extends Bean {
		@Id(autoGenerate = false) public String key;
		@Property(encrypted = false, name = "display_name") public String label;
		@Property(encrypted = false, converter = HexConverter.class) public int mask;
		@Property(encrypted = true) public String secret;
		@Property(encrypted = true) public byte[] secretBytes;
	}

	@NodeEntity(readOnly = false)
	public static class EncryptedNumber extends Bean {
		@Id(autoGenerate = false) public String key;
		/**
		 * Encryption of an int is rejected when an instance is persisted.
		 */
		@Property(encrypted = true) public int number;
	}

	@NodeEntity(readOnly = false)
	public static class Generated extends Bean {
		/**
		 * Left null by the test so that persist fills it in.
		 */
		@Id(autoGenerate = true) public String id;
		@Property(encrypted = false) public String text;
	}

	/**
	 * Each part is a property; the Paired test shows they are stored as id_region and id_number.
	 */
	@CompositeId
	public static class PairKey extends Bean {
		@Property(encrypted = false) public String region;
		@Property(encrypted = false) public int number;

		public PairKey() {
		}

		PairKey(String region, int number) {
			this.region = region;
			this.number = number;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Paired extends Bean {
		@Id(autoGenerate = false) public PairKey id;
		@Property(encrypted = false) public String text;

		public Paired() {
		}

		Paired(PairKey id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Animal extends Bean {
		@Id(autoGenerate = false) public String name;
		@Property(encrypted = false) public int legs;
	}

	@NodeEntity(readOnly = false)
	public static class Dog extends Animal {
		/**
		 * Adds one property on top of the key and legs inherited from Animal.
		 */
		@Property(encrypted = false) public String breed;
	}

	@NodeEntity(readOnly = false)
	public static class Unregistered extends Bean {
		@Id(autoGenerate = false) public String key = "unregistered";
	}
}
