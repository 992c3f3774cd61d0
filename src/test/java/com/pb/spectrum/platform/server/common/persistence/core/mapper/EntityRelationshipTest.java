/*
 * Checks that the persistence core turns relationship fields into graph edges and reads them back.
 * It covers embedded values, references to entities stored on their own, and relationship entities
 * whose edges carry properties. The nested static classes form the entity model. Each test gets an
 * entity manager over SCHEMA, persists objects, and reads them back through find or a Select,
 * comparing the results with equals. The helpers across and parts skip the entity manager and
 * query the graph directly through the GraphProvider bean, to check how edges and part vertices
 * were stored. Each test uses its own id prefix, so its direct counts do not pick up vertices
 * written by other tests in the same schema.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import static com.pb.spectrum.api.persistence.Relationship.Direction.INCOMING;
import static com.pb.spectrum.api.persistence.Relationship.Direction.OUTGOING;
import static com.pb.spectrum.api.persistence.Relationship.Lifecycle.EMBEDDED;
import static com.pb.spectrum.api.persistence.Relationship.Lifecycle.REFERENCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.pb.spectrum.api.persistence.EndNode;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.RelationshipEntity;
import com.pb.spectrum.api.persistence.StartNode;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** Relationship fields of entities (embedded, references, relationship entities) through the wired core. */
public class EntityRelationshipTest extends PersistenceTestSupport {

	/**
	 * If SCHEMA changes, LABEL must be changed to match, or across and parts will match no
	 * vertices and return empty results.
	 */
	private static final String SCHEMA = "EntityRelationship";
	/** the label prefix of the schema (the factory keeps schema names in lower case) */
	private static final String LABEL = "entityrelationship_";

	@NodeEntity(readOnly = false)
	public static class Part {
		@Property(encrypted = false) String label;
		@Property(encrypted = false) int size;

		public Part() {
		}

		Part(String label, int size) {
			this.label = label;
			this.size = size;
		}

		@Override
		public boolean equals(Object o) {
			// Value equality lets a part read back as a new instance equal the one persisted, and
			// lets parts sit in the spares Set.
			return o instanceof Part && Objects.equals(label, ((Part) o).label) && size == ((Part) o).size;
		}

		@Override
		public int hashCode() {
			return Objects.hash(label, size);
		}

		@Override
		public String toString() {
			return label + ":" + size;
		}
	}

	/**
	 * The caller supplies the id, so a second persist with the same name targets the same stored
	 * person.
	 */
	@NodeEntity(readOnly = false)
	public static class Person {
		@Id(autoGenerate = false) String name;
		@Property(encrypted = false) int age;

		public Person() {
		}

		Person(String name, int age) {
			this.name = name;
			this.age = age;
		}

		@Override
		public boolean equals(Object o) {
			// Age is part of equality so the tests can tell which stored version of a person was
			// read back, 41 against 99.
			return o instanceof Person && Objects.equals(name, ((Person) o).name) && age == ((Person) o).age;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, age);
		}

		@Override
		public String toString() {
			return name + ":" + age;
		}
	}

	/** embeds parts, refers to its owner */
	@NodeEntity(readOnly = false)
	public static class Box {
		@Id(autoGenerate = false) String id;
		@Property(encrypted = false) String title;
		/**
		 * No type is given, so the tests expect the edge to be typed by the field name, "main".
		 */
		@Relationship(lifecycle = EMBEDDED, direction = OUTGOING) Part main;
		/**
		 * The tests expect each HOLDS edge to carry an $index property, 0 and 1 for a two-element
		 * list, so the list order can be rebuilt.
		 */
		@Relationship(type = "HOLDS", lifecycle = EMBEDDED, direction = OUTGOING) List<Part> parts;
		/**
		 * INCOMING makes each edge run from the part to the box; across reads it from the box with
		 * Direction.INCOMING.
		 */
		@Relationship(lifecycle = EMBEDDED, direction = INCOMING) Set<Part> spares;
		/**
		 * A reference, not a copy: the tests expect the person to survive when this box is
		 * replaced or removed.
		 */
		@Relationship(lifecycle = REFERENCE, direction = OUTGOING) Person owner;

		public Box() {
		}

		Box(String id, String title, Part main, List<Part> parts, Set<Part> spares, Person owner) {
			this.id = id;
			this.title = title;
			this.main = main;
			this.parts = parts;
			this.spares = spares;
			this.owner = owner;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Box)) {
				return false;
			}
			Box b = (Box) o;
			return Objects.equals(id, b.id) && Objects.equals(title, b.title) && Objects.equals(main, b.main)
					&& Objects.equals(parts, b.parts) && Objects.equals(spares, b.spares) && Objects.equals(owner, b.owner);
		}

		@Override
		public int hashCode() {
			// Hashing only the id stays consistent with equals, because boxes that are equal
			// always have equal ids.
			return Objects.hash(id);
		}

		@Override
		public String toString() {
			return id + " " + title + " main=" + main + " parts=" + parts + " spares=" + spares + " owner=" + owner;
		}
	}

	/** refers to persons */
	@NodeEntity(readOnly = false)
	public static class Team {
		@Id(autoGenerate = false) String id;
		/**
		 * The edge type is LED_BY; without an explicit type, the field name would be used, as with
		 * members.
		 */
		@Relationship(type = "LED_BY", lifecycle = REFERENCE, direction = OUTGOING) Person lead;
		@Relationship(lifecycle = REFERENCE, direction = OUTGOING) List<Person> members;
		/**
		 * INCOMING with the explicit type COACHES gives an edge from the person to the team.
		 */
		@Relationship(type = "COACHES", lifecycle = REFERENCE, direction = INCOMING) Person coach;
		@Relationship(lifecycle = REFERENCE, direction = INCOMING) Set<Person> fans;

		public Team() {
		}

		Team(String id, Person lead, List<Person> members, Person coach, Set<Person> fans) {
			this.id = id;
			this.lead = lead;
			this.members = members;
			this.coach = coach;
			this.fans = fans;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Team)) {
				return false;
			}
			Team t = (Team) o;
			return Objects.equals(id, t.id) && Objects.equals(lead, t.lead) && Objects.equals(members, t.members)
					&& Objects.equals(coach, t.coach) && Objects.equals(fans, t.fans);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public String toString() {
			return id + " lead=" + lead + " members=" + members + " coach=" + coach + " fans=" + fans;
		}
	}

	/** refers to boxes, which others re-persist and remove */
	@NodeEntity(readOnly = false)
	public static class Shelf {
		@Id(autoGenerate = false) String id;
		/**
		 * A shelf has no equals of its own; updateAndRemoveKeepWhatOthersHold only reads its boxes
		 * list, to see whether the reference follows a replaced box and drops a removed one.
		 */
		@Relationship(lifecycle = REFERENCE, direction = OUTGOING) List<Box> boxes;

		public Shelf() {
		}

		Shelf(String id, List<Box> boxes) {
			this.id = id;
			this.boxes = boxes;
		}
	}

	/** an embedded part, with a property of the edge */
	@RelationshipEntity
	public static class Placement {
		/**
		 * The start node points back at the owning project, so a project and its placements form
		 * an object cycle.
		 */
		@StartNode Project project;
		@EndNode Part part;
		@Property(encrypted = false) String slot;

		public Placement() {
		}

		Placement(Project project, Part part, String slot) {
			this.project = project;
			this.part = part;
			this.slot = slot;
		}

		@Override
		public boolean equals(Object o) {
			// Comparing project.id instead of project avoids endless recursion, since
			// Project.equals compares its placements again.
			return o instanceof Placement && Objects.equals(project.id, ((Placement) o).project.id)
					&& Objects.equals(part, ((Placement) o).part) && Objects.equals(slot, ((Placement) o).slot);
		}

		@Override
		public int hashCode() {
			// The project is left out, matching equals, which only looks at its id.
			return Objects.hash(part, slot);
		}

		@Override
		public String toString() {
			return project.id + "-" + slot + "->" + part;
		}
	}

	/** a referenced person, with properties of the edge */
	@RelationshipEntity(name = "Assigned")
	public static class Assignment {
		/**
		 * Same cycle back to the project as Placement; equals and hashCode below use project.id or
		 * leave it out, for the same reason.
		 */
		@StartNode Project project;
		@EndNode Person person;
		@Property(encrypted = false) String role;
		@Property(encrypted = false) int hours;

		public Assignment() {
		}

		Assignment(Project project, Person person, String role, int hours) {
			this.project = project;
			this.person = person;
			this.role = role;
			this.hours = hours;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Assignment)) {
				return false;
			}
			Assignment a = (Assignment) o;
			return Objects.equals(project.id, a.project.id) && Objects.equals(person, a.person)
					&& Objects.equals(role, a.role) && hours == a.hours;
		}

		@Override
		public int hashCode() {
			return Objects.hash(person, role, hours);
		}

		@Override
		public String toString() {
			return project.id + "-" + role + "/" + hours + "->" + person;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Project {
		@Id(autoGenerate = false) String id;
		/**
		 * The OWNED edge carries the placement's slot as an edge property, which across reads
		 * through the "e" alias.
		 */
		@Relationship(type = "OWNED", lifecycle = EMBEDDED, direction = OUTGOING) Placement owner;
		/**
		 * There is no type, so the edge type is "items", with edges pointing from each part into
		 * the project.
		 */
		@Relationship(lifecycle = EMBEDDED, direction = INCOMING) List<Placement> items;
		/**
		 * A reference to a stored person, with role and hours held on the edge rather than on
		 * either vertex.
		 */
		@Relationship(lifecycle = REFERENCE, direction = INCOMING) Assignment lead;
		@Relationship(type = "STAFF", lifecycle = REFERENCE, direction = OUTGOING) List<Assignment> staff;

		public Project() {
		}

		/**
		 * Every relationship field stays null; unsetRelationshipsAreNoEdges expects the list
		 * fields to read back empty and the single ones null.
		 */
		Project(String id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Project)) {
				return false;
			}
			Project p = (Project) o;
			return Objects.equals(id, p.id) && Objects.equals(owner, p.owner) && Objects.equals(items, p.items)
					&& Objects.equals(lead, p.lead) && Objects.equals(staff, p.staff);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public String toString() {
			return id + " owner=" + owner + " items=" + items + " lead=" + lead + " staff=" + staff;
		}
	}

	/** reads the edges of its documents from their other end */
	@NodeEntity(readOnly = false)
	public static class Writer {
		@Id(autoGenerate = false) String name;
		/**
		 * Declares the same type, AUTHORED, as Doc.writer but INCOMING, so the docs' outgoing
		 * edges fill this set when the writer is read.
		 */
		@Relationship(type = "AUTHORED", lifecycle = REFERENCE, direction = INCOMING) Set<Doc> docs;

		public Writer() {
		}

		Writer(String name) {
			this.name = name;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Doc {
		@Id(autoGenerate = false) String id;
		@Relationship(type = "AUTHORED", lifecycle = REFERENCE, direction = OUTGOING) Writer writer;

		public Doc() {
		}

		Doc(String id, Writer writer) {
			this.id = id;
			this.writer = writer;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses only the id, so the expected set can be built with null writers.
			return o instanceof Doc && Objects.equals(id, ((Doc) o).id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}
	}

	/** embeds the first link of a chain whose links may close on each other */
	@NodeEntity(readOnly = false)
	public static class Chain {
		@Id(autoGenerate = false) String id;
		/**
		 * Link.next may point back to an earlier link; the persisted graph must store each link
		 * once and rebuild the cycle.
		 */
		@Relationship(lifecycle = EMBEDDED, direction = OUTGOING) Link first;
	}

	@NodeEntity(readOnly = false)
	public static class Link {
		@Property(encrypted = false) String label;
		@Relationship(lifecycle = EMBEDDED, direction = OUTGOING) Link next;

		public Link() {
		}

		Link(String label) {
			this.label = label;
		}
	}

	/** a relationship entity without a public constructor to read it back with */
	@RelationshipEntity
	public static class Seal {
		@StartNode Crate crate;
		@EndNode Part part;

		/**
		 * The no-arg constructor is package-private; the test expects reading a Seal back to fail.
		 */
		Seal() {
		}

		Seal(Crate crate, Part part) {
			this.crate = crate;
			this.part = part;
		}
	}

	@NodeEntity(readOnly = false)
	public static class Crate {
		@Id(autoGenerate = false) String id;
		@Relationship(lifecycle = EMBEDDED, direction = OUTGOING) List<Seal> seals;
	}

	private EntityManager entityManager() {
		// Part, Link and the relationship entity classes are not passed; the tests only use them
		// through fields of the listed entities.
		return entityManager(SCHEMA, Person.class, Box.class, Team.class, Shelf.class, Project.class, Writer.class, Doc.class,
				Chain.class, Crate.class);
	}

	/**
	 * Persists in argument order, which matters when a later entity refers to an earlier one; a
	 * reference to an unstored entity fails.
	 */
	private static void persist(EntityManager entityManager, Object... entities) {
		for (Object entity : entities) {
			entityManager.persist(entity);
		}
	}

	/** the values of alias.property ("b" the vertex at the other end, "e" the edge) over the edges of the type */
	private List<String> across(String from, String id, Direction direction, String type, String to, String alias,
			String property) {
		// Matches vertex a with label LABEL+from and the given id, follows edges e of the type in
		// the direction relative to a, to vertex b with label LABEL+to, and returns alias.property
		// as v.
		GraphProvider provider = context.getBean(GraphProvider.class);
		GraphStatement statement = provider.getGraphStatementBuilder()
				.match(Criteria.match("a", LABEL + from).vertexProperties(
						com.pb.spectrum.api.persistence.graph.query.Property.eq("id", id))
						.relatesTo(direction, "e", type).vertex("b", LABEL + to))
				.returnValue(((Results.Expression) Results.field(alias, property)).as("v"));
		// Values are turned into strings and sorted, so results do not depend on graph order; the
		// sort is lexicographic, so hours 20 and 5 come out as "20", "5".
		return provider.getGraph().query(statement).get("v", Object.class).stream().map(String::valueOf).sorted()
				.collect(Collectors.toList());
	}

	/** how many parts with the label are stored */
	private int parts(String label) {
		// Counts Part vertices with the label straight from the graph, so a 0 shows that embedded
		// parts were deleted, not just unlinked.
		GraphProvider provider = context.getBean(GraphProvider.class);
		GraphStatement statement = provider.getGraphStatementBuilder()
				.match(Criteria.match("n", LABEL + "Part").vertexProperties(
						com.pb.spectrum.api.persistence.graph.query.Property.eq("label", label)))
				.returnValue(Results.alias("n"));
		return provider.getGraph().query(statement).get("n", Object.class).size();
	}

	@Test
	public void entityWithEmbeddedParts() {
		EntityManager entityManager = entityManager();
		// Parts are given out of order (c, a, b); List equality then checks that the stored $index
		// restores that order on read.
		Box box = new Box("emb-1", "emb-crate", new Part("emb-main", 1),
				List.of(new Part("emb-c", 3), new Part("emb-a", 1), new Part("emb-b", 2)), Set.of(new Part("emb-s", 9)), null);
		entityManager.persist(box);

		assertEquals(box, entityManager.find(Box.class, "emb-1"));
		Select select = entityManager.createStatementBuilder().select(Box.class);
		// Queries on a plain property with a bound parameter; exactly the one box is expected
		// back.
		select.where(StatementBuilder.eq("title", StatementBuilder.bindMarker())).addParameter("emb-crate");
		assertEquals(List.of(box), entityManager.createQuery(select).execute().asList());
	}

	@Test
	public void entityWithReferences() {
		EntityManager entityManager = entityManager();
		Person ann = new Person("ref-ann", 40);
		Person bob = new Person("ref-bob", 30);
		Person cid = new Person("ref-cid", 20);
		persist(entityManager, ann, bob, cid);
		// Members are given as cid, ann, bob, so order matters on read; fans is a Set, so its
		// order does not.
		Team team = new Team("ref-1", ann, List.of(cid, ann, bob), bob, Set.of(cid, bob));
		entityManager.persist(team);

		assertEquals(team, entityManager.find(Team.class, "ref-1"));
		Select select = entityManager.createStatementBuilder().select(Team.class);
		// lead.name follows the reference edge into the person's id, so the query crosses from
		// Team to Person.
		select.where(StatementBuilder.eq("lead.name", StatementBuilder.bindMarker())).addParameter("ref-ann");
		assertEquals(List.of(team), entityManager.createQuery(select).execute().asList());

		// linked, not copied: the team reads the stored person, and a stale copy in the team is not written
		entityManager.persist(new Person("ref-ann", 41));
		team.lead = new Person("ref-ann", 99);
		entityManager.persist(team);
		// The stale age 99 set on the team is ignored, and the team reads the stored age 41.
		assertEquals(new Person("ref-ann", 41), entityManager.find(Team.class, "ref-1").lead);
		assertEquals(new Person("ref-ann", 41), entityManager.find(Person.class, "ref-ann"));
	}

	@Test
	public void entityWithRelationshipEntities() {
		EntityManager entityManager = entityManager();
		Person eve = new Person("rel-eve", 30);
		Person fay = new Person("rel-fay", 31);
		Person gus = new Person("rel-gus", 32);
		persist(entityManager, eve, fay, gus);
		Project project = new Project("rel-1");
		// Each placement and assignment holds this same project, so persist must handle the start
		// node pointing back at the entity being written.
		project.owner = new Placement(project, new Part("rel-owner", 1), "front");
		project.items = List.of(new Placement(project, new Part("rel-i2", 2), "b"),
				new Placement(project, new Part("rel-i3", 3), "c"), new Placement(project, new Part("rel-i1", 1), "a"));
		project.lead = new Assignment(project, eve, "lead", 10);
		project.staff = List.of(new Assignment(project, gus, "dev", 20), new Assignment(project, fay, "qa", 5),
				new Assignment(project, eve, "ops", 1));
		entityManager.persist(project);

		Project found = entityManager.find(Project.class, "rel-1");
		assertEquals(project, found);
		// assertSame checks that the start node on read is the found project itself, not a second
		// copy.
		assertSame(found, found.owner.project);
		assertSame(found, found.lead.project);
		// items.get(1) is the rel-i3 placement, because the given order b, c, a is expected to be
		// kept.
		assertSame(found, found.items.get(1).project);
		assertSame(found, found.staff.get(2).project);
	}

	@Test
	public void updateAndRemoveKeepWhatOthersHold() {
		EntityManager entityManager = entityManager();
		Person first = new Person("upd-first", 1);
		Person second = new Person("upd-second", 2);
		persist(entityManager, first, second);
		Box box = new Box("upd-1", "old", new Part("upd-m1", 1), List.of(new Part("upd-a", 1), new Part("upd-b", 2)),
				Set.of(new Part("upd-s", 3)), first);
		entityManager.persist(box);
		// The shelf refers to the box, so the later replace and remove must keep the shelf
		// consistent.
		entityManager.persist(new Shelf("upd-shelf", List.of(box)));

		// Same id with new content: the title, main part, parts list, spares (now empty) and owner
		// all change.
		Box changed = new Box("upd-1", "new", new Part("upd-m2", 4), List.of(new Part("upd-c", 5)), Set.of(), second);
		entityManager.persist(changed);
		assertEquals(changed, entityManager.find(Box.class, "upd-1"));
		// The replaced embedded parts must be deleted from the graph, not left as orphan vertices.
		assertEquals(List.of(0, 0, 0, 0), List.of(parts("upd-m1"), parts("upd-a"), parts("upd-b"), parts("upd-s")));
		// The old owner was only referenced, so it must still be stored unchanged.
		assertEquals(first, entityManager.find(Person.class, "upd-first"));
		// The shelf now reads the new box content through its reference.
		assertEquals(List.of(changed), entityManager.find(Shelf.class, "upd-shelf").boxes);

		entityManager.remove(Box.class, "upd-1");
		assertNull(entityManager.find(Box.class, "upd-1"));
		// Removing the box deletes its embedded parts too.
		assertEquals(List.of(0, 0), List.of(parts("upd-m2"), parts("upd-c")));
		assertEquals(second, entityManager.find(Person.class, "upd-second"));
		// The shelf keeps no dangling edge; its boxes read back as an empty list.
		assertEquals(List.of(), entityManager.find(Shelf.class, "upd-shelf").boxes);
	}

	@Test
	public void edgesTakeTheDeclaredTypeAndDirection() {
		EntityManager entityManager = entityManager();
		Person hal = new Person("dir-hal", 1);
		Person ida = new Person("dir-ida", 2);
		persist(entityManager, hal, ida);
		entityManager.persist(new Box("dir-box", "t", new Part("dir-main", 1), List.of(new Part("dir-a", 1), new Part("dir-b", 2)),
				Set.of(new Part("dir-s", 3)), hal));
		entityManager.persist(new Team("dir-team", hal, List.of(ida, hal), ida, Set.of(hal)));
		Project project = new Project("dir-project");
		project.owner = new Placement(project, new Part("dir-owner", 1), "front");
		project.items = List.of(new Placement(project, new Part("dir-item", 1), "a"));
		project.lead = new Assignment(project, hal, "lead", 10);
		project.staff = List.of(new Assignment(project, ida, "dev", 20), new Assignment(project, hal, "qa", 5));
		entityManager.persist(project);

		Direction out = Direction.OUTGOING;
		Direction in = Direction.INCOMING;
		assertEquals(List.of("dir-main"), across("Box", "dir-box", out, "main", "Part", "b", "label"));
		// Reads the edge alias: two HOLDS edges with indexes 0 and 1 for the two parts.
		assertEquals(List.of("0", "1"), across("Box", "dir-box", out, "HOLDS", "Part", "e", "$index"));
		// Spares are read with INCOMING from the box, because the part is the edge's start.
		assertEquals(List.of("dir-s"), across("Box", "dir-box", in, "spares", "Part", "b", "label"));
		assertEquals(List.of("dir-hal"), across("Box", "dir-box", out, "owner", "Person", "b", "name"));
		assertEquals(List.of("dir-hal"), across("Team", "dir-team", out, "LED_BY", "Person", "b", "name"));
		// Members list ida and hal; sorting in across yields dir-hal before dir-ida.
		assertEquals(List.of("dir-hal", "dir-ida"), across("Team", "dir-team", out, "members", "Person", "b", "name"));
		assertEquals(List.of("dir-ida"), across("Team", "dir-team", in, "COACHES", "Person", "b", "name"));
		assertEquals(List.of("dir-hal"), across("Team", "dir-team", in, "fans", "Person", "b", "name"));
		// The slot lives on the OWNED edge, so it is read from "e", not from the part.
		assertEquals(List.of("front"), across("Project", "dir-project", out, "OWNED", "Part", "e", "slot"));
		assertEquals(List.of("dir-item"), across("Project", "dir-project", in, "items", "Part", "b", "label"));
		// An untyped INCOMING relationship entity is typed by its field name, "lead".
		assertEquals(List.of("lead"), across("Project", "dir-project", in, "lead", "Person", "e", "role"));
		// Two STAFF edges with hours 20 and 5; sorted as strings, they read "20", "5".
		assertEquals(List.of("20", "5"), across("Project", "dir-project", out, "STAFF", "Person", "e", "hours"));
	}

	@Test
	public void oneEdgeReadsFromBothEnds() {
		EntityManager entityManager = entityManager();
		Writer writer = new Writer("both-w");
		entityManager.persist(writer);
		// Only the docs write AUTHORED edges; the writer itself holds no docs.
		persist(entityManager, new Doc("both-a", writer), new Doc("both-b", writer));

		// each vertex is read once: the cycle writer -> docs -> writer closes on the same instance
		Writer found = entityManager.find(Writer.class, "both-w");
		// Doc equality ignores the writer, so only the ids are compared here.
		assertEquals(Set.of(new Doc("both-a", null), new Doc("both-b", null)), found.docs);
		found.docs.forEach(doc -> assertSame(found, doc.writer));
	}

	@Test
	public void embeddedEntitiesThatEmbedEachOtherAreStoredOnce() {
		EntityManager entityManager = entityManager();
		Chain chain = new Chain();
		chain.id = "ring-1";
		// Links a to b and b back to a, forming a cycle of two embedded links.
		chain.first = new Link("ring-a");
		chain.first.next = new Link("ring-b");
		chain.first.next.next = chain.first;
		entityManager.persist(chain);

		Link first = entityManager.find(Chain.class, "ring-1").first;
		assertEquals(List.of("ring-a", "ring-b"), List.of(first.label, first.next.label));
		// The cycle must close on the same instance, or reading would repeat or recurse.
		assertSame(first, first.next.next);
	}

	@Test
	public void relationshipEntityThatCannotBeMadeFailsTheRead() {
		EntityManager entityManager = entityManager();
		Crate crate = new Crate();
		crate.id = "sealed-1";
		// Persisting works; only the read needs to build a Seal.
		crate.seals = List.of(new Seal(crate, new Part("sealed-part", 1)));
		entityManager.persist(crate);

		// Building the Seal on read is expected to fail as PersistenceException.
		assertThrows(PersistenceException.class, () -> entityManager.find(Crate.class, "sealed-1"));
	}

	@Test
	public void unsetRelationshipsAreNoEdges() {
		EntityManager entityManager = entityManager();
		// All four relationship fields are null, so no edges should be written.
		entityManager.persist(new Box("unset-1", "t", null, null, null, null));
		entityManager.persist(new Team("unset-2", null, null, null, null));
		entityManager.persist(new Project("unset-3"));

		// a single relationship reads back as null, a collection as an empty one
		assertEquals(new Box("unset-1", "t", null, List.of(), Set.of(), null), entityManager.find(Box.class, "unset-1"));
		assertEquals(new Team("unset-2", null, List.of(), null, Set.of()), entityManager.find(Team.class, "unset-2"));
		Project project = new Project("unset-3");
		project.items = List.of();
		project.staff = List.of();
		assertEquals(project, entityManager.find(Project.class, "unset-3"));
	}

	@Test
	public void referenceToUnstoredEntityFailsAndStoresNothing() {
		EntityManager entityManager = entityManager();
		Person known = new Person("miss-known", 1);
		Person ghost = new Person("miss-ghost", 2);
		entityManager.persist(known);

		// a new entity is not stored, nor its embedded parts
		Box box = new Box("miss-1", "t", new Part("miss-main", 1), List.of(new Part("miss-a", 1)), Set.of(), ghost);
		// ghost was never persisted, so the reference cannot be linked and the whole persist must
		// fail.
		assertThrows(PersistenceException.class, () -> entityManager.persist(box));
		assertNull(entityManager.find(Box.class, "miss-1"));
		// The embedded parts written before the failure must not remain.
		assertEquals(List.of(0, 0), List.of(parts("miss-main"), parts("miss-a")));

		// a stored entity keeps what it had
		Team team = new Team("miss-2", known, List.of(known), null, Set.of());
		entityManager.persist(team);
		// Adding ghost to the members of an already stored team must fail without touching its
		// stored edges.
		assertThrows(PersistenceException.class,
				() -> entityManager.persist(new Team("miss-2", known, List.of(known, ghost), null, Set.of())));
		assertEquals(team, entityManager.find(Team.class, "miss-2"));

		// the end node of a relationship entity
		Project project = new Project("miss-3");
		// The first assignment is valid, but the second's end node is unstored, so nothing may be
		// written.
		project.staff = List.of(new Assignment(project, known, "dev", 1), new Assignment(project, ghost, "qa", 2));
		assertThrows(PersistenceException.class, () -> entityManager.persist(project));
		assertNull(entityManager.find(Project.class, "miss-3"));
		// The failed persist must not create the missing person as a side effect.
		assertNull(entityManager.find(Person.class, "miss-ghost"));
	}
}
