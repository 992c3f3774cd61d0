/*
 * Runs select queries over Person entities, which reference a City and embed an Address, plus one
 * graph statement over cities, and checks which entities each kind of clause, ordering, skip and
 * limit returns. Each test uses its own team value and name prefix. select always ands a literal
 * team equality onto the given clause, and names also orders by name and maps to names, so results
 * compare as fixed lists. Clauses come both from StatementBuilder's static helpers and from Clause
 * subclasses and operands built directly. The last test expects unknown fields to fail with
 * PersistenceException when the query runs, and misuse of an already built select to fail with
 * IllegalStateException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import static com.pb.spectrum.api.persistence.query.StatementBuilder.and;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.bindMarker;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.eq;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.isNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.OrderBy;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.FieldOperand;
import com.pb.spectrum.api.persistence.query.Operand;
import com.pb.spectrum.api.persistence.query.Operator;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.TrimOperand;
import com.pb.spectrum.api.persistence.query.ValueOperand;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** Select queries with where, order by, skip and limit, and queries of graph statements. */
public class SelectQueryTest extends PersistenceTestSupport {

	private static final String SCHEMA = "SelectQuery";

	/**
	 * Stored as a property and compared by value with = and IN.
	 */
	public enum Level { JUNIOR, SENIOR }

	/**
	 * Referenced by Person and keyed by the name the test gives it.
	 */
	@NodeEntity(readOnly = false)
	public static class City {
		@Id(autoGenerate = false) public String name;
		@Property(encrypted = false) public int population;

		public City() {
		}

		City(String name, int population) {
			this.name = name;
			this.population = population;
		}

		@Override
		public boolean equals(Object o) {
			// Population is compared as well as the name, so a city read back through a person
			// must carry both values.
			return o instanceof City && Objects.equals(name, ((City) o).name) && population == ((City) o).population;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}
	}

	/**
	 * Has no id; setUp registers only City and Person, and an Address is stored as a person's
	 * embedded relationship.
	 */
	@NodeEntity(readOnly = false)
	public static class Address {
		@Property(encrypted = false) public String street;
		@Property(encrypted = false) public String city;

		public Address() {
		}

		Address(String street, String city) {
			this.street = street;
			this.city = city;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Address && Objects.equals(street, ((Address) o).street) && Objects.equals(city, ((Address) o).city);
		}

		@Override
		public int hashCode() {
			return Objects.hash(street, city);
		}
	}

	@NodeEntity(readOnly = false)
	public static class Person {
		@Id(autoGenerate = false) public String name;
		@Property(encrypted = false) public String team;
		@Property(encrypted = false) public int age;
		@Property(encrypted = false) public String nickname;
		@Property(encrypted = false) public Date born;
		@Property(encrypted = false) public BigDecimal salary;
		@Property(encrypted = false) public Level level;
		@Property(encrypted = false) public List<String> tags;
		@Relationship(lifecycle = Relationship.Lifecycle.REFERENCE, direction = Relationship.Direction.OUTGOING)
		public City city;
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		public Address address;

		public Person() {
		}

		/**
		 * Tags come from the varargs, so a person given no tags has an empty list; nickname, born,
		 * salary, level, city and address stay null.
		 */
		Person(String team, String name, int age, String... tags) {
			this.team = team;
			this.name = name;
			this.age = age;
			this.tags = Arrays.asList(tags);
		}

		/**
		 * Unlike a copy, this changes the receiver and returns it; null arguments leave the
		 * relationship or nickname unset.
		 */
		Person with(City city, Address address, String nickname) {
			this.city = city;
			this.address = address;
			this.nickname = nickname;
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Person)) {
				return false;
			}
			Person p = (Person) o;
			// Every stored field is compared, so one equality check after a round trip covers
			// dates, decimals, enums, lists, the referenced city and the embedded address.
			return Objects.equals(name, p.name) && Objects.equals(team, p.team) && age == p.age
					&& Objects.equals(nickname, p.nickname) && Objects.equals(born, p.born)
					&& Objects.equals(salary, p.salary) && level == p.level && Objects.equals(tags, p.tags)
					&& Objects.equals(city, p.city) && Objects.equals(address, p.address);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}

		@Override
		public String toString() {
			return name + "/" + team + "/" + age + "/" + nickname + "/" + born + "/" + salary + "/" + level + "/" + tags
					+ "/" + (city == null ? null : city.name) + "/" + (address == null ? null : address.street);
		}
	}

	private EntityManager em;

	@Before
	public void setUp() {
		// A fresh manager for each test, on the schema held in SCHEMA.
		em = entityManager(SCHEMA, City.class, Person.class);
	}

	/**
	 * Persists in order and returns the same array, so tests can index into the saved entities.
	 */
	private <T> T[] save(T... entities) {
		for (T entity : entities) {
			em.persist(entity);
		}
		return entities;
	}

	private static Clause op(Operand left, String op, Object value) {
		// The value may be an array, used by IN and NOT IN, or null, used by the null checks.
		return new Clause.OperandClause(left, op, new ValueOperand(value));
	}

	private static Clause op(String field, String op, Object value) {
		return op(new FieldOperand(field), op, value);
	}

	private static Clause or(Clause... clauses) {
		return new Clause.CompositeClause("OR", clauses);
	}

	private Select select(String team, Clause clause, Object... params) {
		Select select = em.createStatementBuilder().select(Person.class);
		// A null clause selects the whole team. The team equality is a literal, so the parameters
		// fill only the markers inside the given clause, in order.
		select.where(clause == null ? eq("team", team) : and(eq("team", team), clause));
		for (Object param : params) {
			select.addParameter(param);
		}
		return select;
	}

	private List<Person> run(Select select) {
		return em.<Person>createQuery(select).execute().asList();
	}

	/** names of the team's persons that the clause selects, by name */
	private List<String> names(String team, Clause clause, Object... params) {
		Select select = select(team, clause, params);
		select.orderBy("name");
		return run(select).stream().map(p -> p.name).collect(Collectors.toList());
	}

	private static List<String> list(String... names) {
		return Arrays.asList(names);
	}

	@Test
	public void selectQueryReturnsMatchingEntitiesFullyRead() {
		City paris = save(new City("job-Paris", 2100000))[0];
		Person ann = new Person("job", "job-ann", 30, "a", "b").with(paris, new Address("1 Rue", "Paris"), "Annie");
		// Twenty years of 365 days, in milliseconds after the epoch.
		ann.born = new Date(86400000L * 365 * 20);
		ann.salary = new BigDecimal("1234.50");
		ann.level = Level.SENIOR;
		save(ann, new Person("job", "job-bob", 40));

		Select select = em.createStatementBuilder().select(Person.class);
		select.where(eq("name", bindMarker())).addParameter("job-ann");
		// A BigDecimal equals another only at the same scale, so "1234.50" must come back with two
		// decimals for this to pass.
		assertEquals(Arrays.asList(ann), em.createQuery(select).execute().asList());
	}

	@Test
	public void graphStatementQueryReturnsTheVerticesOfColumnN0() {
		City[] cities = save(new City("gs-Lyon", 500000), new City("gs-Nice", 340000), new City("gs-Sens", 25000));
		// context is inherited from the test support; the builder is fetched as a bean under the
		// name "graphStatementBuilder".
		GraphStatementBuilder builder = context.getBean("graphStatementBuilder", GraphStatementBuilder.class);
		// The regex keeps all three gs- cities and the population test drops gs-Sens (25000).
		// Descending population then gives gs-Lyon (500000) before gs-Nice (340000).
		GraphStatement statement = builder.match(Criteria.match("n0", "selectquery_City"))
				.where(Operators.and(Operators.regex(Operands.field("n0", "name"), "gs-.*"),
						Operators.gt(Operands.field("n0", "population"), Operands.value(30000))))
				.returnValue(Results.alias("n0"))
				.orderBy(OrderBy.orderBy(Operands.field("n0", "population"), false));

		assertEquals(Arrays.asList(cities[0], cities[1]), em.createQuery(statement, City.class).execute().asList());
	}

	@Test
	public void comparisonOperatorsSelectTheRightEntities() {
		save(new Person("cmp", "cmp-a", 20), new Person("cmp", "cmp-b", 30), new Person("cmp", "cmp-c", 40));

		// Ages are 20, 30 and 40, so each operator is checked against the middle value.
		assertEquals(list("cmp-b"), names("cmp", op("age", "=", 30)));
		assertEquals(list("cmp-a", "cmp-c"), names("cmp", op("age", "<>", 30)));
		assertEquals(list("cmp-a"), names("cmp", op("age", "<", 30)));
		assertEquals(list("cmp-a", "cmp-b"), names("cmp", op("age", "<=", 30)));
		assertEquals(list("cmp-c"), names("cmp", op("age", ">", 30)));
		assertEquals(list("cmp-b", "cmp-c"), names("cmp", op("age", ">=", 30)));
	}

	@Test
	public void patternAndListOperatorsSelectTheRightEntities() {
		save(new Person("pat", "pat-anna", 1), new Person("pat", "pat-anton", 2), new Person("pat", "pat-bert", 3));

		// After "pat-an" the pattern needs any character followed by "o": pat-anton has "to",
		// while pat-anna has "na".
		assertEquals(list("pat-anton"), names("pat", op("name", "=~", "pat-an.o.*")));
		assertEquals(list("pat-anna", "pat-anton"), names("pat", op("name", "LIKE", "pat-an%")));
		// Both names containing "an" are excluded, leaving pat-bert.
		assertEquals(list("pat-bert"), names("pat", op("name", "NOT LIKE", "%an%")));
		// in a LIKE pattern "_" is any one character, and other characters stand for themselves
		save(new Person("lik", "lik-a.c", 1), new Person("lik", "lik-abc", 2), new Person("lik", "lik-(x)", 3));
		// The "." in the pattern is literal, so lik-abc does not match.
		assertEquals(list("lik-a.c"), names("lik", op("name", "LIKE", "lik-a.c")));
		assertEquals(list("lik-(x)"), names("lik", op("name", "LIKE", "%(x)")));
		// "_" matches both the "." of lik-a.c and the "b" of lik-abc.
		assertEquals(list("lik-a.c", "lik-abc"), names("lik", op("name", "LIKE", "lik-a_c")));
		assertEquals(list("lik-(x)", "lik-abc"), names("lik", op("name", "NOT LIKE", "%.%")));
		// A listed value that matches no one ("x") is ignored, and the array's order does not
		// affect the result, which is sorted by name.
		assertEquals(list("pat-anna", "pat-bert"), names("pat", op("name", "IN", new String[] {"pat-bert", "pat-anna", "x"})));
		assertEquals(list("pat-anton"), names("pat", op("name", "NOT IN", new String[] {"pat-bert", "pat-anna"})));
	}

	@Test
	public void nullChecksSelectMissingAndPresentValues() {
		save(new Person("nul", "nul-a", 1).with(null, null, "Al"), new Person("nul", "nul-b", 2));

		// Comparing with null selects the person with no nickname, and <> null selects the one
		// that has a nickname.
		assertEquals(list("nul-b"), names("nul", op("nickname", "=", null)));
		assertEquals(list("nul-a"), names("nul", isNotNull("nickname")));
		assertEquals(list("nul-a"), names("nul", op("nickname", "<>", null)));
	}

	@Test
	public void betweenExistsAndContainsSelectTheRightEntities() {
		City rome = save(new City("bec-Rome", 2800000))[0];
		save(new Person("bec", "bec-a", 10, "red", "green").with(rome, null, "the red one"),
				new Person("bec", "bec-b", 20, "blue").with(null, new Address("Via 1", "Milano"), "blue"),
				new Person("bec", "bec-c", 30));
		FieldOperand age = new FieldOperand("age");

		// Both bounds are inclusive: 10..20 selects ages 10 and 20, and 11..30 selects 20 and 30.
		assertEquals(list("bec-a", "bec-b"), names("bec", new Clause.BetweenClause(age, 10, 20)));
		assertEquals(list("bec-b", "bec-c"), names("bec", new Clause.BetweenClause(age, 11, 30)));
		// The second ExistsClause argument negates the check: false selects bec-a, which has a
		// city, and true selects those without one.
		assertEquals(list("bec-a"), names("bec", new Clause.ExistsClause(new FieldOperand("city"), false)));
		assertEquals(list("bec-b", "bec-c"), names("bec", new Clause.ExistsClause(new FieldOperand("city"), true)));
		assertEquals(list("bec-b"), names("bec", new Clause.ExistsClause(new FieldOperand("address"), false)));
		FieldOperand tags = new FieldOperand("tags");
		// CONTAINS tests membership of the tags list; negated, it also selects bec-c, whose tags
		// are empty.
		assertEquals(list("bec-a"), names("bec", new Clause.NestedClause(tags, "CONTAINS", new Clause.ValueClause("green"), false)));
		assertEquals(list("bec-b", "bec-c"), names("bec", new Clause.NestedClause(tags, "CONTAINS", new Clause.ValueClause("green"), true)));
		FieldOperand nickname = new FieldOperand("nickname");
		// CONTAINS TEXT finds "red" inside the nickname "the red one".
		assertEquals(list("bec-a"), names("bec", new Clause.NestedClause(nickname, "CONTAINS TEXT", new Clause.ValueClause("red"), false)));
		// Here the nested clause is an operand clause; its value "lu" is found only in bec-b's
		// nickname "blue".
		assertEquals(list("bec-b"), names("bec", new Clause.NestedClause(nickname, "CONTAINS TEXT",
				new Clause.OperandClause(nickname, "=", new ValueOperand("lu")), false)));
	}

	@Test
	public void nestedLogicArithmeticAndTrimOperandsSelectTheRightEntities() {
		save(new Person("ari", "ari-a", 10).with(null, null, "  Al "), new Person("ari", "ari-b", 20).with(null, null, "Bo"),
				new Person("ari", "ari-c", 30).with(null, null, "Al"));
		FieldOperand age = new FieldOperand("age");

		// The first branch selects ari-a (age 10) even though its nickname is "  Al ". The second
		// selects ari-c (30, "Al"), not ari-b, whose nickname is "Bo".
		assertEquals(list("ari-a", "ari-c"), names("ari", or(op("age", "=", 10), and(op("age", ">", 20), op("nickname", "=", "Al")))));
		// Ages plus 5 are 15, 25 and 35, so ari-b and ari-c exceed 20.
		assertEquals(list("ari-b", "ari-c"), names("ari", op(new Operator(Operator.Type.ADD, age, new ValueOperand(5)), ">", 20)));
		assertEquals(list("ari-a"), names("ari", op(new Operator(Operator.Type.SUBTRACT, age, new ValueOperand(5)), "=", 5)));
		assertEquals(list("ari-c"), names("ari", op(new Operator(Operator.Type.MULTIPLY, age, new ValueOperand(2)), "=", 60)));
		// Only age 20 divided by 4 gives 5.
		assertEquals(list("ari-b"), names("ari", op(new Operator(Operator.Type.DIVIDE, age, new ValueOperand(4)), "=", 5)));
		// Trimming "  Al " yields "Al", so ari-a matches along with ari-c.
		assertEquals(list("ari-a", "ari-c"), names("ari", op(new TrimOperand(new FieldOperand("nickname")), "=", "Al")));
	}

	@Test
	public void dateBigDecimalAndEnumValuesAreComparedAsStored() {
		Person a = new Person("val", "val-a", 1), b = new Person("val", "val-b", 2);
		a.born = new Date(1000000000000L);
		b.born = new Date(1500000000000L);
		a.salary = new BigDecimal("10.50");
		b.salary = new BigDecimal("99");
		a.level = Level.JUNIOR;
		b.level = Level.SENIOR;
		save(a, b);

		// The bound lies between a's and b's birth times.
		assertEquals(list("val-b"), names("val", op("born", ">", new Date(1200000000000L))));
		assertEquals(list("val-a"), names("val", op("born", "=", new Date(1000000000000L))));
		// Equal values at the same scale, "10.50", as the stored salary.
		assertEquals(list("val-a"), names("val", op("salary", "=", new BigDecimal("10.50"))));
		assertEquals(list("val-b"), names("val", op("level", "=", Level.SENIOR)));
		assertEquals(list("val-a", "val-b"), names("val", op("level", "IN", new Object[] {Level.JUNIOR, Level.SENIOR})));
		assertEquals(list("val-a"), names("val", op("born", "IN", new Object[] {new Date(1000000000000L)})));
	}

	@Test
	public void bindMarkersAreFilledByTheParametersInOrder() {
		Person a = new Person("bind", "bind-a", 10, "x"), b = new Person("bind", "bind-b", 20, "y");
		a.born = new Date(1000000000000L);
		b.born = new Date(1500000000000L);
		b.level = Level.SENIOR;
		save(a, b);
		// The same marker object is reused; each occurrence takes the next parameter in clause
		// order.
		Object m = bindMarker();

		// The markers take 15 for age and SENIOR for level; bind-a is 10 with no level.
		assertEquals(list("bind-b"), names("bind", and(op("age", ">", m), op("level", "=", m)), 15, Level.SENIOR));
		// Both bounds are markers, filled by 5 and 15, which select age 10.
		assertEquals(list("bind-a"), names("bind", new Clause.BetweenClause(new FieldOperand("age"), m, m), 5, 15));
		assertEquals(list("bind-b"), names("bind", op("born", ">", m), new Date(1200000000000L)));
		// The literal 15 uses no parameter, so "x" fills the CONTAINS marker.
		assertEquals(list("bind-a"), names("bind", and(op("age", "<", 15),
				new Clause.NestedClause(new FieldOperand("tags"), "CONTAINS", new Clause.ValueClause(m), false)), "x"));
	}

	@Test
	public void fieldsOfRelatedAndEmbeddedEntitiesSelectTheirOwners() {
		City[] cities = save(new City("rel-Oslo", 700000), new City("rel-Bergen", 290000));
		save(new Person("rel", "rel-a", 1).with(cities[0], new Address("Gate 1", "Oslo"), null),
				new Person("rel", "rel-b", 2).with(cities[1], new Address("Vei 2", "Bergen"), null),
				new Person("rel", "rel-c", 3));

		// A dotted path follows the referenced City; rel-c has no city and never matches a related
		// field.
		assertEquals(list("rel-b"), names("rel", eq("city.name", "rel-Bergen")));
		assertEquals(list("rel-a"), names("rel", op("city.population", ">", 500000)));
		// Here "city" is the String field of the embedded Address, not the City relationship.
		assertEquals(list("rel-a"), names("rel", eq("address.city", "Oslo")));
		// rel-b's street starts with "Vei" and its city name is not rel-Oslo.
		assertEquals(list("rel-b"), names("rel", and(op("address.street", "LIKE", "Vei%"), op("city.name", "<>", "rel-Oslo"))));
	}

	@Test
	public void orderByOwnAndRelatedFieldsWithSkipAndLimit() {
		City[] cities = save(new City("ord-B", 1), new City("ord-A", 2));
		Person[] p = save(new Person("ord", "ord-1", 30).with(cities[0], null, null),
				new Person("ord", "ord-2", 10).with(cities[1], null, null),
				new Person("ord", "ord-3", 20).with(cities[0], null, null),
				new Person("ord", "ord-4", 40));

		Select select = select("ord", null);
		select.orderBy("age", false);
		// Ages descending are 40, 30, 20 and 10.
		assertEquals(Arrays.asList(p[3], p[0], p[2], p[1]), run(select));

		select = select("ord", null);
		select.orderBy("age");
		select.setSkipResults(1);
		select.setMaxResults(2);
		// Ages ascending are 10, 20, 30 and 40; skipping one and keeping two leaves 20 (ord-3) and
		// 30 (ord-1).
		assertEquals(Arrays.asList(p[2], p[0]), run(select));

		select = select("ord", null);
		// ord-A comes first (ord-2), then ord-B's persons by descending age: ord-1 (30) and ord-3
		// (20). ord-4, which has no city, does not appear.
		select.orderBy("city.name").orderBy("age", false);
		List<Person> iterated = new ArrayList<>();
		ResultSet<Person> results = em.<Person>createQuery(select).execute();
		results.iterator().forEachRemaining(iterated::add);
		assertEquals(Arrays.asList(p[1], p[0], p[2]), iterated);
		// The results were already used up by iterating, so asList is expected to fail.
		assertThrows(IllegalStateException.class, results::asList);

		select = select("ord", null);
		select.orderBy("city.name", false).orderBy("age");
		select.setMaxResults(0);
		// ord-B comes first, and within it ord-3 (20) comes before ord-1 (30); a max of 0 sets no
		// limit, and getOne gives the first row.
		assertEquals(p[2], em.<Person>createQuery(select).execute().getOne());

		select = select("ord", null);
		select.setSkipResults(4);
		// Skipping all four persons leaves nothing, and getOne returns null.
		assertNull(em.<Person>createQuery(select).execute().getOne());
		// A negative skip is rejected as soon as it is set, before any query runs.
		assertThrows(IllegalStateException.class, () -> select("ord", null).setSkipResults(-1));
	}

	@Test
	public void mistakesInStatementsAreRejected() {
		// Building a select with an unknown field succeeds; the failure comes only when it is
		// executed.
		Select unknownWhere = select("err", eq("shoeSize", 42));
		assertThrows(PersistenceException.class, () -> run(unknownWhere));
		Select unknownExists = select("err", new Clause.ExistsClause(new FieldOperand("shoes"), false));
		assertThrows(PersistenceException.class, () -> run(unknownExists));
		Select unknownOrder = select("err", null);
		unknownOrder.orderBy("shoeSize");
		assertThrows(PersistenceException.class, () -> run(unknownOrder));
		Select unknownRelatedOrder = select("err", null);
		unknownRelatedOrder.orderBy("city.mayor");
		assertThrows(PersistenceException.class, () -> run(unknownRelatedOrder));

		Select select = select("err", null);
		// select already set a where clause, so a second one is rejected.
		assertThrows(IllegalStateException.class, () -> select.where(eq("age", 1)));
		Select marked = em.createStatementBuilder().select(Person.class);
		marked.where(and(eq("team", bindMarker()), eq("age", 3))).addParameter("err");
		// marked has one marker and already holds one parameter, so a second parameter is
		// rejected.
		assertThrows(IllegalStateException.class, () -> marked.addParameter(3));
		// This select's only where clause uses literals and has no markers, so any parameter is
		// rejected.
		assertThrows(IllegalStateException.class, () -> select.addParameter("err"));
	}
}
