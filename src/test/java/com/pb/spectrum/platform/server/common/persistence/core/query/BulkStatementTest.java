/*
 * Tests aggregate selects, bulk updates, batch updates and bulk deletes through an entity manager
 * built by PersistenceTestSupport for three entity types. Each test persists BulkItems with its
 * own batch value and sku prefix, so its where clauses on batch match only the rows it created.
 * aggregate builds a select filtered on batch through a bind marker, and rows executes it and
 * collects the result rows. set turns a collection-valued aggregate into a set, and skus uses it
 * to list the items still stored in a batch. assertStored reads each expected item back by sku and
 * compares every field, including the embedded place's city and the referenced maker's name.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import static com.pb.spectrum.api.persistence.query.StatementBuilder.and;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.bindMarker;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.FieldOperand;
import com.pb.spectrum.api.persistence.query.ValueOperand;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** Aggregate selects, bulk and batch updates and bulk deletes through the wired entity manager. */
public class BulkStatementTest extends PersistenceTestSupport {

	@NodeEntity(readOnly = false)
	public static class BulkPlace {
		// a key, so that places can be selected on their own (equals leaves it out)
		@Id(autoGenerate = true)
		public String id;
		@Property(encrypted = false)
		public String city;

		public BulkPlace() {
		}

		/**
		 * Only city is compared, so a place read back equals the expected one whatever id was
		 * generated for it.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof BulkPlace && Objects.equals(city, ((BulkPlace) o).city);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(city);
		}
	}

	/**
	 * Referenced from items, not embedded; its key is the name the test assigns, since
	 * autoGenerate is false.
	 */
	@NodeEntity(readOnly = false)
	public static class BulkMaker {
		@Id(autoGenerate = false)
		public String name;

		public BulkMaker() {
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof BulkMaker && Objects.equals(name, ((BulkMaker) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}
	}

	/**
	 * Keyed by sku; batch exists so each test can select just its own items.
	 */
	@NodeEntity(readOnly = false)
	public static class BulkItem {
		@Id(autoGenerate = false)
		public String sku;
		@Property(encrypted = false)
		public String batch;
		@Property(encrypted = false)
		public String category;
		@Property(encrypted = false)
		public int qty;
		@Property(encrypted = false)
		public double price;
		@Property(encrypted = false)
		public List<String> tags;
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		public BulkPlace address;
		@Relationship(lifecycle = Relationship.Lifecycle.REFERENCE, direction = Relationship.Direction.OUTGOING)
		public BulkMaker maker;

		public BulkItem() {
		}

		/**
		 * Starts tags as a mutable list holding "t" and embeds a new place with the given city;
		 * maker stays null.
		 */
		BulkItem(String sku, String batch, String category, int qty, double price, String city) {
			this.sku = sku;
			this.batch = batch;
			this.category = category;
			this.qty = qty;
			this.price = price;
			this.tags = new ArrayList<>(Collections.singletonList("t"));
			this.address = new BulkPlace();
			this.address.city = city;
		}

		/**
		 * Builds the expected state after an update without changing the receiver: same sku,
		 * batch, price, city and maker, with the given category, qty and tags. For example,
		 * with("new", 11, "t", "u") on upd-1 expects category "new", qty 1 + 10 and tags [t, u].
		 */
		BulkItem with(String category, int qty, String... tags) {
			BulkItem copy = new BulkItem(sku, batch, category, qty, price, address.city);
			copy.tags = Arrays.asList(tags);
			copy.maker = maker;
			return copy;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BulkItem)) {
				return false;
			}
			BulkItem other = (BulkItem) o;
			// Price is compared exactly with ==, and tags with List.equals, so the expected tags
			// must be in the order the store returns them.
			return Objects.equals(sku, other.sku) && Objects.equals(batch, other.batch)
					&& Objects.equals(category, other.category) && qty == other.qty && price == other.price
					&& Objects.equals(tags, other.tags) && Objects.equals(address, other.address)
					&& Objects.equals(maker, other.maker);
		}

		@Override
		public int hashCode() {
			return Objects.hash(sku, batch, category, qty, price, tags, address, maker);
		}

		@Override
		public String toString() {
			// Lists every compared field so that a failed assertEquals shows where two items
			// differ.
			return sku + "/" + batch + "/" + category + "/" + qty + "/" + price + "/" + tags + "/"
					+ (address == null ? null : address.city) + "/" + (maker == null ? null : maker.name);
		}
	}

	private EntityManager em;

	@Before
	public void setUp() {
		// Registers maker, place and item under the schema name "BulkStatements", giving a fresh
		// manager for each test.
		em = entityManager("BulkStatements", BulkMaker.class, BulkPlace.class, BulkItem.class);
	}

	/**
	 * Persists in argument order and returns a list backed by the same objects, so tests can
	 * derive expected states from them.
	 */
	private List<BulkItem> persist(BulkItem... items) {
		for (BulkItem item : items) {
			em.persist(item);
		}
		return Arrays.asList(items);
	}

	private AggregateSelect aggregate(String batch) {
		AggregateSelect select = em.createStatementBuilder().selectAggregate(BulkItem.class);
		// The batch value is the select's only parameter; callers chain further aggregates onto
		// the returned select.
		select.where(eq("batch", bindMarker())).addParameter(batch);
		return select;
	}

	private List<AggregateResult> rows(AggregateSelect select) {
		return em.<AggregateResult>createQuery(select).execute().asList();
	}

	private static Set<Object> set(Object values) {
		// Distinct aggregates come back as a collection, and comparing as a set ignores their
		// order.
		return new HashSet<>((Collection<?>) values);
	}

	private Set<String> skus(String batch) {
		// Reads the first row even when nothing matches; the unlimited delete test expects that
		// row to hold an empty collection.
		return set(rows(aggregate(batch).distinct("skus", "sku")).get(0).get("skus")).stream()
				.map(String::valueOf).collect(Collectors.toSet());
	}

	private void assertStored(List<BulkItem> expected) {
		for (BulkItem item : expected) {
			// find returns null for a deleted sku, which fails the comparison.
			assertEquals(item, em.find(BulkItem.class, item.sku));
		}
	}

	@Test
	public void aggregateSelectGivesEachValueByItsName() {
		persist(new BulkItem("agg-1", "agg", "tools", 2, 10.0, "Agg-Paris"),
				new BulkItem("agg-2", "agg", "tools", 3, 30.0, "Agg-Rome"),
				new BulkItem("agg-3", "agg", "toys", 5, 20.0, "Agg-Rome"));

		// Prices 10, 30 and 20 give min 10.0, max 30.0 and avg 20.0; qty 2 + 3 + 5 gives sum 10
		// and count gives 3, both as Long.
		List<AggregateResult> rows = rows(aggregate("agg").count("n").min("lo", "price").max("hi", "price")
				.sum("total", "qty").avg("mean", "price").distinct("cities", "address.city"));

		assertEquals(1, rows.size());
		AggregateResult row = rows.get(0);
		assertEquals(3L, row.get("n"));
		assertEquals(10.0, row.get("lo"));
		assertEquals(30.0, row.get("hi"));
		assertEquals(10L, row.get("total"));
		assertEquals(20.0, row.get("mean"));
		assertEquals(new HashSet<>(Arrays.asList("Agg-Paris", "Agg-Rome")), set(row.get("cities")));
	}

	@Test
	public void aggregateSelectGroupsFiltersOrdersSkipsAndLimits() {
		persist(new BulkItem("grp-1", "grp", "tools", 1, 40.0, "Grp-Oslo"),
				new BulkItem("grp-2", "grp", "tools", 2, 10.0, "Grp-Bern"),
				new BulkItem("grp-3", "grp", "toys", 4, 30.0, "Grp-Oslo"),
				new BulkItem("grp-4", "grp", "games", 8, 20.0, "Grp-Kiev"));

		// one row per group, each with its group's value
		Map<Object, List<Object>> groups = new HashMap<>();
		// Each row carries its group value under the field name "category", used here as the map
		// key.
		for (AggregateResult row : rows(aggregate("grp").count("n").sum("total", "qty").groupBy("category"))) {
			groups.put(row.get("category"), Arrays.asList(row.get("n"), row.get("total")));
		}
		Map<Object, List<Object>> expected = new HashMap<>();
		// tools holds grp-1 and grp-2 (qty 1 + 2 = 3); toys and games hold one item each, with qty
		// 4 and 8.
		expected.put("tools", Arrays.asList(2L, 3L));
		expected.put("toys", Arrays.asList(1L, 4L));
		expected.put("games", Arrays.asList(1L, 8L));
		assertEquals(expected, groups);

		// a where clause on a related entity's field
		AggregateSelect byCity = em.createStatementBuilder().selectAggregate(BulkItem.class).count("n")
				.sum("total", "qty");
		// The batch equality is a literal, so the single parameter fills the only marker: the
		// city.
		byCity.where(and(eq("batch", "grp"), eq("address.city", bindMarker()))).addParameter("Grp-Oslo");
		AggregateResult oslo = rows(byCity).get(0);
		// The Oslo items are grp-1 (qty 1) and grp-3 (qty 4), giving count 2 and sum 5.
		assertEquals(Arrays.asList(2L, 5L), Arrays.asList(oslo.get("n"), oslo.get("total")));

		// order, skip and limit choose the rows that are aggregated: the 2nd and 3rd cheapest
		AggregateSelect window = aggregate("grp").min("lo", "price").max("hi", "price").sum("total", "qty");
		// Sorted prices are 10, 20, 30 and 40; skipping 1 and keeping 2 leaves 20 (qty 8) and 30
		// (qty 4), so min 20.0, max 30.0 and sum 12.
		window.orderBy("price");
		window.setSkipResults(1);
		window.setMaxResults(2);
		AggregateResult middle = rows(window).get(0);
		assertEquals(Arrays.asList(20.0, 30.0, 12L),
				Arrays.asList(middle.get("lo"), middle.get("hi"), middle.get("total")));

		// ordered by a related entity's field, descending
		AggregateSelect lastCity = aggregate("grp").distinct("skus", "sku");
		// Cities in descending order are Grp-Oslo, Grp-Oslo, Grp-Kiev, Grp-Bern, so the first two
		// rows are grp-1 and grp-3.
		lastCity.orderBy("address.city", false);
		lastCity.setMaxResults(2);
		assertEquals(new HashSet<>(Arrays.asList("grp-1", "grp-3")), set(rows(lastCity).get(0).get("skus")));
	}

	@Test
	public void aggregateOfAnUnknownFieldIsRejected() {
		// Covers an unknown own field, an unknown field of the embedded place and an unknown
		// relationship; the field name becomes the assertion message.
		for (String field : new String[] {"weight", "address.zip", "owner.name"}) {
			assertThrows(field, PersistenceException.class, () -> rows(aggregate("agg").max("x", field)));
		}
	}

	@Test
	public void bulkUpdateChangesExactlyTheMatchingEntities() {
		List<BulkItem> items = persist(new BulkItem("upd-1", "upd", "old", 1, 1.0, "Upd-A"),
				new BulkItem("upd-2", "upd", "old", 2, 2.0, "Upd-B"),
				new BulkItem("upd-3", "upd", "keep", 3, 3.0, "Upd-C"),
				new BulkItem("upd-4", "upd-other", "old", 4, 4.0, "Upd-D"));

		// bind markers of the where clause come first, then those of set and add
		Update update = em.createStatementBuilder().update(BulkItem.class);
		update.where(and(eq("batch", bindMarker()), eq("category", bindMarker())));
		update.set("category", bindMarker()).increment("qty", 10).add("tags", bindMarker());
		// Parameters map in order to batch "upd", category "old", the new category "new" and the
		// added tag "u"; upd-3 is skipped because of its category and upd-4 because of its batch.
		update.addParameter("upd").addParameter("old").addParameter("new").addParameter("u");
		em.update(update);

		assertStored(Arrays.asList(items.get(0).with("new", 11, "t", "u"), items.get(1).with("new", 12, "t", "u"),
				items.get(2), items.get(3)));
	}

	@Test
	public void batchUpdateAppliesEachUpdateInOrder() {
		List<BulkItem> items = persist(new BulkItem("bat-1", "bat", "a", 1, 1.0, "Bat-A"),
				new BulkItem("bat-2", "bat", "b", 2, 2.0, "Bat-B"),
				new BulkItem("bat-3", "bat", "c", 3, 3.0, "Bat-C"));

		// An empty list of updates must leave every stored item unchanged.
		em.batchUpdate(Collections.emptyList());
		assertStored(items);

		Update first = em.createStatementBuilder().update(BulkItem.class);
		first.where(eq("sku", "bat-1"));
		first.set("qty", 7);
		Update second = em.createStatementBuilder().update(BulkItem.class);
		second.where(and(eq("batch", "bat"), eq("qty", 7)));
		second.set("category", "seven");
		Update third = em.createStatementBuilder().update(BulkItem.class);
		third.where(eq("sku", "bat-2"));
		third.increment("qty", 1);
		// Order matters: first sets bat-1 to qty 7, second then matches it and sets category
		// "seven", and third raises bat-2 from 2 to 3. Run before first, second would match
		// nothing.
		em.batchUpdate(Arrays.asList(first, second, third));

		assertStored(Arrays.asList(items.get(0).with("seven", 7, "t"), items.get(1).with("b", 3, "t"),
				items.get(2)));
	}

	@Test
	public void updateOfARelationshipOrUnknownFieldIsRejected() {
		List<BulkItem> items = persist(new BulkItem("bad-1", "bad", "a", 1, 1.0, "Bad-A"));

		Update relationship = em.createStatementBuilder().update(BulkItem.class);
		relationship.where(eq("sku", "bad-1"));
		relationship.set("address", new BulkPlace());
		// Setting a relationship field fails with UnsupportedOperationException, not the
		// PersistenceException used for unknown fields.
		assertThrows(UnsupportedOperationException.class, () -> em.update(relationship));

		Update set = em.createStatementBuilder().update(BulkItem.class).set("weight", 1);
		Update increment = em.createStatementBuilder().update(BulkItem.class).increment("weight", 1);
		Update add = em.createStatementBuilder().update(BulkItem.class).add("weight", "x");
		for (Update unknown : Arrays.asList(set, increment, add)) {
			unknown.where(eq("sku", "bad-1"));
			assertThrows(PersistenceException.class, () -> em.update(unknown));
		}
		// None of the rejected updates may have changed bad-1.
		assertStored(items);
	}

	@Test
	public void bulkDeleteRemovesTheMatchingEntitiesWithTheirEmbeddedPlaces() {
		BulkMaker maker = new BulkMaker();
		maker.name = "Del-Maker";
		// The maker is persisted on its own before the items that reference it.
		em.persist(maker);
		List<BulkItem> items = Arrays.asList(new BulkItem("del-1", "del", "gone", 1, 1.0, "Del-A"),
				new BulkItem("del-2", "del", "gone", 2, 2.0, "Del-B"),
				new BulkItem("del-3", "del", "kept", 3, 3.0, "Del-C"));
		items.forEach(item -> item.maker = maker);
		items.forEach(em::persist);

		Delete delete = em.createStatementBuilder().delete(BulkItem.class);
		// Only del-1 and del-2 have category "gone".
		delete.where(and(eq("batch", "del"), eq("category", bindMarker()))).addParameter("gone");
		em.remove(delete);

		assertNull(em.find(BulkItem.class, "del-1"));
		assertNull(em.find(BulkItem.class, "del-2"));
		assertStored(Collections.singletonList(items.get(2)));
		AggregateSelect places = em.createStatementBuilder().selectAggregate(BulkPlace.class)
				.distinct("cities", "city");
		// Looks up places directly by city, with the IN values passed as an array; only Del-C's
		// place should remain.
		places.where(new Clause.OperandClause(new FieldOperand("city"), "IN",
				new ValueOperand(new Object[] {"Del-A", "Del-B", "Del-C"})));
		assertEquals(Collections.singleton("Del-C"), set(rows(places).get(0).get("cities")));
		// a referenced entity is not part of the deleted sub-graph
		assertEquals(maker, em.find(BulkMaker.class, "Del-Maker"));
	}

	@Test
	public void bulkDeleteRemovesAtMostMaxResults() {
		persist(new BulkItem("max-1", "max", "x", 1, 1.0, "Max-A"), new BulkItem("max-2", "max", "x", 2, 2.0, "Max-B"),
				new BulkItem("max-3", "max", "x", 3, 3.0, "Max-C"), new BulkItem("max-4", "max", "x", 4, 4.0, "Max-D"));

		Delete limited = em.createStatementBuilder().delete(BulkItem.class);
		limited.where(eq("batch", "max"));
		// Three of the four matching items are removed; the test checks only that one remains, not
		// which one.
		limited.setMaxResults(3);
		em.remove(limited);
		assertEquals(1, skus("max").size());

		// a max of 0 means no limit
		persist(new BulkItem("max-5", "max", "x", 5, 5.0, "Max-E"));
		Delete unlimited = em.createStatementBuilder().delete(BulkItem.class);
		unlimited.where(eq("batch", "max"));
		// The item left by the first delete plus max-5 makes two matches, and both are removed.
		unlimited.setMaxResults(0);
		em.remove(unlimited);
		assertEquals(Collections.emptySet(), skus("max"));
	}
}
