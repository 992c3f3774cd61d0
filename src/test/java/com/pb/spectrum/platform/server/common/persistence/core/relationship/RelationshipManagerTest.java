/*
 * Exercises the relationship manager bean against stored entities. Members and projects are
 * persisted through one entity manager, then joined or parted by relate and unrelate in their
 * entity, class-and-key and label-and-key forms. The results are checked with findRelated,
 * countRelated and a raw graph match on the edges themselves. The entity manager is built once for
 * the class and reused by every test. setUp fetches the manager and gives it the schema whose
 * labels MEMBER and PROJECT the tests expect. Each test uses keys with a prefix of its own, so the
 * edges it counts are only those it made.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.platform.server.common.persistence.core.PersistenceTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The relationship manager of the wired context: relate, unrelate, find and count related entities. */
public class RelationshipManagerTest extends PersistenceTestSupport {

	/**
	 * The display name "Relationship Manager" converts to this schema, in the way
	 * SchemaRegistrationTest shows "Schema Reg Lookup" becoming "schema_reg_lookup". The labels
	 * below are this schema, "_" and the simple class name; the label forms of relate and
	 * unrelate, countRelated and the raw match in edges all take them.
	 */
	private static final String SCHEMA = "relationship_manager";
	private static final String MEMBER = SCHEMA + "_Member";
	private static final String PROJECT = SCHEMA + "_Project";
	/**
	 * Most tests relate with this type and add an edge of type OTHER beside it, to show that an
	 * operation keeps to the type it is given.
	 */
	private static final String T = "WORKS_ON";

	/**
	 * Equality on both fields lets assertStored compare an entity found by key with the one
	 * persisted earlier.
	 */
	@NodeEntity(readOnly = false)
	public static class Member {
		/**
		 * The key by which Member.class with an id, and MEMBER with property "id", look a member
		 * up.
		 */
		@Id(autoGenerate = false)
		public String id;
		@Property(encrypted = false)
		public String name;

		public Member() {
		}

		Member(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Member && Objects.equals(id, ((Member) o).id) && Objects.equals(name, ((Member) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, name);
		}

		@Override
		public String toString() {
			return "Member " + id + " " + name;
		}
	}

	/**
	 * Carries a plain int, an encrypted string and an embedded task list, so comparing a found
	 * project checks that all three come back as persisted.
	 */
	@NodeEntity(readOnly = false)
	public static class Project {
		@Id(autoGenerate = false)
		public String code;
		@Property(encrypted = false)
		public String title;
		@Property(encrypted = false)
		public int budget;
		@Property(encrypted = true)
		public String secret;
		/**
		 * The embedded tasks are compared by equals, so a project read back must bring both of its
		 * tasks with it.
		 */
		@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
		public List<Task> tasks;

		public Project() {
		}

		Project(String code, String title, int budget, String secret) {
			this.code = code;
			this.title = title;
			this.budget = budget;
			this.secret = secret;
			// Each project made here gets the two tasks "<code> plan" and "<code> build".
			// List.equals compares elements in order whatever the list class, so a read-back list
			// of another class still matches.
			this.tasks = Arrays.asList(new Task(code + " plan"), new Task(code + " build"));
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Project)) {
				return false;
			}
			Project p = (Project) o;
			// The secret is compared as plain text, so a project found again must give its
			// encrypted property back as the same value.
			return Objects.equals(code, p.code) && Objects.equals(title, p.title) && budget == p.budget
					&& Objects.equals(secret, p.secret) && Objects.equals(tasks, p.tasks);
		}

		@Override
		public int hashCode() {
			// Leaves tasks out but stays consistent with equals, since equal projects agree on
			// these four fields.
			return Objects.hash(code, title, budget, secret);
		}

		@Override
		public String toString() {
			return "Project " + code + " " + title + " " + budget + " " + secret + " " + tasks;
		}
	}

	/** embedded in a project, so that reading a related project reads its sub-graph too */
	@NodeEntity(readOnly = false)
	public static class Task {
		@Property(encrypted = false)
		public String name;

		public Task() {
		}

		Task(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Task && Objects.equals(name, ((Task) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** an entity without @Id */
	@NodeEntity(readOnly = false)
	public static class Note {
		@Property(encrypted = false)
		public String text;
	}

	private static EntityManager entityManager;
	private RelationshipManagerImpl manager;

	@Before
	public void setUp() {
		// Only the first setUp builds the entity manager and registers the three listed types;
		// later tests reuse it, while the manager field is fetched again for each test.
		if (entityManager == null) {
			entityManager = entityManager("Relationship Manager", Member.class, Project.class, Note.class);
		}
		manager = (RelationshipManagerImpl) context.getBean("relationshipManager");
		// The schema is set before the test's first call, so the manager works on the labels that
		// the entity manager's converted name gives.
		manager.setSchema(SCHEMA);
	}

	private Member member(String id) {
		// Returns what persist returns, and callers use that as the stored entity; the name is
		// "member " plus the id.
		return entityManager.persist(new Member(id, "member " + id));
	}

	private Project project(String code) {
		// The budget is 100 per character of the code, so "rel-p" gives 500; the secret is "s-"
		// plus the code.
		return entityManager.persist(new Project(code, "project " + code, code.length() * 100, "s-" + code));
	}

	/** the values of the property on the edges of the type from the member to the project */
	private List<Object> edges(String memberId, String type, String projectCode, String property) {
		GraphStatementBuilder builder = (GraphStatementBuilder) context.getBean("graphStatementBuilder");
		List<Object> values = new ArrayList<>();
		// Matches the member with this id through an outgoing edge of the type to the project with
		// this code, and returns the edge alias r. One value is collected per matching edge, so
		// size() counts edges even where the property was never set.
		for (Edge edge : ((GraphProvider) context.getBean("graphProvider")).getGraph().query(builder.match(
				Criteria.match("m", MEMBER).vertexProperties(com.pb.spectrum.api.persistence.graph.query.Property.eq("id", memberId))
						.relatesTo(Direction.OUTGOING, "r", type)
						.vertex("p", PROJECT).vertexProperties(com.pb.spectrum.api.persistence.graph.query.Property.eq("code", projectCode)))
				.returnValue(Results.alias("r"))).get("r", Edge.class)) {
			values.add(edge.getProperty(property));
		}
		return values;
	}

	private void assertStored(Member member, Project project) {
		// Finding both by key after relate or unrelate shows that the operation left the entities
		// unchanged, including the project's tasks and secret.
		assertEquals(member, entityManager.find(Member.class, member.id));
		assertEquals(project, entityManager.find(Project.class, project.code));
	}

	@Test
	public void relateJoinsTwoStoredEntitiesWithProperties() {
		Member m = member("rel-m");
		Project p = project("rel-p");
		// One property on the edge; exactly one edge of type T must carry role "lead".
		manager.relate(m, T, p, new RelationshipProperty("role", "lead"));
		assertEquals(Arrays.asList("lead"), edges("rel-m", T, "rel-p", "role"));
		// No edge of another type appears between the same pair, so the type is stored as given.
		assertEquals(Arrays.asList(), edges("rel-m", "OTHER", "rel-p", "role"));
	}

	@Test
	public void unrelateRemovesJustThatRelationship() {
		Member m = member("unrel-m");
		Project p = project("unrel-p");
		Project q = project("unrel-q");
		manager.relate(m, T, p);
		manager.relate(m, T, q);
		// Only the edge to p goes; the edge to q and both entities stay.
		manager.unrelate(m, T, p);
		assertEquals(0, edges("unrel-m", T, "unrel-p", "role").size());
		assertEquals(1, edges("unrel-m", T, "unrel-q", "role").size());
		assertStored(m, p);
	}

	@Test
	public void findRelatedReadsTheRelatedEntities() {
		Member m = member("find-m");
		Project p = project("find-p");
		Project q = project("find-qq");
		Project other = project("find-o");
		manager.relate(m, T, p);
		manager.relate(m, T, q);
		manager.relate(m, "OTHER", other);
		// The class-and-key form gives another member a T edge to other. Neither that edge nor m's
		// OTHER edge may show among m's related projects.
		manager.relate(Member.class, member("find-n").id, T, Project.class, other.code);

		// Compared as sets because the order of findRelated results is not checked; the
		// class-and-key form must give the same two projects.
		assertEquals(new HashSet<>(Arrays.asList(p, q)), new HashSet<>(manager.findRelated(m, T, Project.class).asList()));
		assertEquals(new HashSet<>(Arrays.asList(p, q)),
				new HashSet<>(manager.findRelated(Member.class, "find-m", T, Project.class).asList()));
		// outgoing only: nothing from the project back to the member
		assertEquals(0, manager.findRelated(p, T, Member.class).asList().size());
	}

	@Test
	public void countRelatedCountsBothDirectionsForALabel() {
		Member m = member("count-m");
		Member n = member("count-n");
		Project p = project("count-p");
		Project q = project("count-q");
		// Edges: m→p, m→q and n→p of type T, plus m→p of type OTHER.
		manager.relate(m, T, p);
		manager.relate(m, T, q);
		manager.relate(n, T, p);
		manager.relate(m, "OTHER", p);

		// m has two T edges out to projects, and p has two T edges in from members (m and n).
		// Counting therefore follows both directions but leaves out the OTHER edge, else p would
		// give 3. m has no T edge with a member, so that count is 0.
		assertEquals(2, manager.countRelated(m, T, PROJECT));
		assertEquals(2, manager.countRelated(p, T, MEMBER));
		assertEquals(1, manager.countRelated(q, T, MEMBER));
		assertEquals(0, manager.countRelated(m, T, MEMBER));
	}

	@Test
	public void everyRelateFormStoresItsRelationshipAndTheMergeFormKeepsOne() {
		Member m = member("form-m");
		Project p = project("form-p");
		Project q = project("form-q");
		Project r = project("form-r");

		// Relating the same pair twice through the class-and-key form merges into one edge. Its
		// role is the last one given, "lead", and no second edge appears.
		manager.relate(Member.class, "form-m", T, Project.class, "form-p", new RelationshipProperty("role", "dev"));
		manager.relate(Member.class, "form-m", T, Project.class, "form-p", new RelationshipProperty("role", "lead"));
		assertEquals(Arrays.asList("lead"), edges("form-m", T, "form-p", "role"));

		// The (Object) cast steers the call to the overload whose key value is an Object. Here the
		// source is found by label and key, and the target is given as an entity.
		manager.relate(MEMBER, "id", (Object) "form-m", T, q, new RelationshipProperty("role", "qa"));
		assertEquals(Arrays.asList("qa"), edges("form-m", T, "form-q", "role"));

		// The source is given as an entity, and the target is found by label, property "code" and
		// key.
		manager.relate(m, T, PROJECT, "code", "form-r", new RelationshipProperty("role", "ops"));
		assertEquals(Arrays.asList("ops"), edges("form-m", T, "form-r", "role"));

		// Three edges in all, to p, q and r; the repeated relate added none.
		assertEquals(3, manager.countRelated(m, T, PROJECT));
		assertStored(m, r);
	}

	@Test
	public void everyUnrelateFormForAPairRemovesJustThatPair() {
		Member m = member("pair-m");
		Project a = project("pair-a");
		Project b = project("pair-b");
		Project c = project("pair-c");
		Project d = project("pair-d");
		// Four T edges from m, to pair-a through pair-d, plus an OTHER edge to pair-a that no step
		// below may touch.
		for (Project p : Arrays.asList(a, b, c, d)) {
			manager.relate(m, T, p);
		}
		manager.relate(m, "OTHER", a);

		manager.unrelate(Member.class, "pair-m", T, Project.class, "pair-a");
		// Each unrelate form clears one more pair in turn, while the last count, the OTHER edge,
		// stays 1 throughout.
		assertEquals(Arrays.asList(0, 1, 1, 1, 1), pairCounts(m));
		manager.unrelate(MEMBER, "id", (Object) "pair-m", T, b);
		assertEquals(Arrays.asList(0, 0, 1, 1, 1), pairCounts(m));
		manager.unrelate(m, T, PROJECT, "code", "pair-c");
		assertEquals(Arrays.asList(0, 0, 0, 1, 1), pairCounts(m));
		manager.unrelate(m, T, d);
		assertEquals(Arrays.asList(0, 0, 0, 0, 1), pairCounts(m));
		assertStored(m, d);
	}

	/** the edges of type T from the member to pair-a .. pair-d, then of type OTHER to pair-a */
	private List<Integer> pairCounts(Member m) {
		List<Integer> counts = new ArrayList<>();
		for (String code : Arrays.asList("pair-a", "pair-b", "pair-c", "pair-d")) {
			counts.add(edges(m.id, T, code, "role").size());
		}
		counts.add(edges(m.id, "OTHER", "pair-a", "role").size());
		return counts;
	}

	@Test
	public void unrelateAllOfATypeFollowsTheDirection() {
		Member m = member("all-m");
		Member n = member("all-n");
		Project a = project("all-a");
		Project b = project("all-b");
		// Edges: m→a, m→b and n→a of type T, plus m→a of type OTHER.
		manager.relate(m, T, a);
		manager.relate(m, T, b);
		manager.relate(n, T, a);
		manager.relate(m, "OTHER", a);

		manager.unrelate(a, T); // outgoing by default: the project has none
		assertEquals(2, manager.countRelated(a, T, MEMBER));
		// INCOMING removes both m→a and n→a. m keeps m→b and its OTHER edge, since only T edges at
		// a go.
		manager.unrelate(a, T, Direction.INCOMING);
		assertEquals(0, manager.countRelated(a, T, MEMBER));
		assertEquals(1, manager.countRelated(m, T, PROJECT));
		assertEquals(1, manager.countRelated(m, "OTHER", PROJECT));

		manager.relate(n, T, a);
		// Drops m's remaining T edge m→b, but not n→a, which does not start at m.
		manager.unrelate(m, T);
		assertEquals(0, manager.countRelated(m, T, PROJECT));
		assertEquals(1, manager.countRelated(n, T, PROJECT));
		assertEquals(1, manager.countRelated(m, "OTHER", PROJECT));

		manager.relate(m, T, b);
		// BOTH clears b's T edges whichever way they run.
		manager.unrelate(b, T, Direction.BOTH);
		assertEquals(0, manager.countRelated(b, T, MEMBER));

		manager.relate(m, T, b);
		// The label form removes n→a, an edge coming into all-a. The entity form's default
		// outgoing direction left such edges in place at the first unrelate.
		manager.unrelate(PROJECT, "code", "all-a", T);
		// Removes m's OTHER edge to all-a; the T edge m→b stays, as the count on b shows.
		manager.unrelate(MEMBER, "id", "all-m", "OTHER");
		assertEquals(0, manager.countRelated(a, T, MEMBER));
		assertEquals(0, manager.countRelated(a, "OTHER", MEMBER));
		assertEquals(1, manager.countRelated(b, T, MEMBER));
		assertStored(m, a);
		assertStored(n, b);
	}

	@Test
	public void nullEntityOrTypeIsRejected() {
		Member m = member("null-m");
		Project p = project("null-p");
		// A null entity on either side, a null entity for the all-of-a-type form and a null type
		// each throw IllegalArgumentException. The (Object) casts pick the overloads that take a
		// target entity.
		assertThrows(IllegalArgumentException.class, () -> manager.relate(null, T, p));
		assertThrows(IllegalArgumentException.class, () -> manager.relate(m, T, (Object) null));
		assertThrows(IllegalArgumentException.class, () -> manager.unrelate(null, T, p));
		assertThrows(IllegalArgumentException.class, () -> manager.unrelate(m, T, (Object) null));
		assertThrows(IllegalArgumentException.class, () -> manager.unrelate(null, T, Direction.OUTGOING));
		assertThrows(IllegalArgumentException.class, () -> manager.unrelate(m, null, Direction.OUTGOING));
		assertThrows(IllegalArgumentException.class, () -> manager.findRelated(null, T, Project.class));
		assertThrows(IllegalArgumentException.class, () -> manager.findRelated(m, null, Project.class));
	}

	@Test
	public void entityWithoutIdIsRejected() {
		Note note = new Note();
		note.text = "no key";
		Project p = project("noid-p");
		// The keyless Note must be refused in each role: as the source entity, as the target class
		// of the class-and-key form, as the entity of unrelate-all, and as the source class of
		// findRelated.
		assertNoId(() -> manager.relate(note, T, p));
		assertNoId(() -> manager.relate(Project.class, "noid-p", T, Note.class, "x"));
		assertNoId(() -> manager.unrelate(note, T));
		assertNoId(() -> manager.findRelated(Note.class, "x", T, Project.class));
	}

	private static void assertNoId(ThrowingRunnable call) {
		// The message is passed to assertTrue so that a failure shows the text actually thrown. It
		// must contain "must have @Id" and the class name.
		String message = assertThrows(PersistenceException.class, call).getMessage();
		assertTrue(message, message.contains("must have @Id") && message.contains("Note"));
	}

	@Test
	public void labelFormsIgnoreKeysNotStored() {
		Member m = member("ghost-m");
		Project p = project("ghost-p");
		Project unstored = new Project("ghost-none", "never stored", 1, "x");
		// Three calls point at something not stored: a missing source key, a target entity never
		// persisted and a missing target key. None throws, and none adds an edge.
		manager.relate(MEMBER, "id", (Object) "ghost-missing", T, p);
		manager.relate(MEMBER, "id", (Object) "ghost-m", T, unstored);
		manager.relate(m, T, PROJECT, "code", "ghost-missing");
		assertEquals(0, manager.countRelated(m, T, PROJECT));
		assertEquals(0, manager.countRelated(p, T, MEMBER));

		manager.relate(m, T, p);
		// Unrelating with a missing key, from either side or for all of a type, leaves the one
		// real edge m→p.
		manager.unrelate(MEMBER, "id", (Object) "ghost-missing", T, p);
		manager.unrelate(m, T, PROJECT, "code", "ghost-missing");
		manager.unrelate(PROJECT, "code", "ghost-missing", T);
		assertEquals(1, manager.countRelated(m, T, PROJECT));
	}
}
