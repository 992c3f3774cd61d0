/*
 * Stand-in for the two database procedures of the product's graph provider, registered in the embedded
 * Neo4j database. A transition is the text of a GraphTransition: "(from)-[type]->(to)", "(from)<-[type]-(to)"
 * or "(from)-[type]-(to)".
 */
package com.pb.spectrum.graph.embedded;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class GraphProcedures {

	private static final Pattern TRANSITION = Pattern.compile("\\((.*)\\)(<?)-\\[(.*)\\]-(>?)\\((.*)\\)");

	@Context
	public Transaction tx;

	/** a root vertex, with the edges that the transitions reach from it */
	public static class Found {
		public Node n0;
		public List<Relationship> edges;

		Found(Node n0, List<Relationship> edges) {
			this.n0 = n0;
			this.edges = edges;
		}
	}

	/** the "key|id" of each vertex and edge to delete */
	public static class Removal {
		public List<String> nodeKeys;
		public List<String> relationshipKeys;

		Removal(List<String> nodeKeys, List<String> relationshipKeys) {
			this.nodeKeys = nodeKeys;
			this.relationshipKeys = relationshipKeys;
		}
	}

	/** runs the query and returns its root vertices, each with the edges and vertices that the transitions reach */
	@Procedure(name = "spectrum.ogm.findByQuery", mode = Mode.READ)
	public Stream<Found> findByQuery(@Name("rootAlias") String rootAlias, @Name("query") String query,
			@Name("parameters") Map<String, Object> parameters, @Name("transitions") List<String> transitions) {
		List<Transition> steps = parse(transitions);
		return roots(rootAlias, query, parameters).stream().map(root -> {
			Set<Relationship> edges = new LinkedHashSet<>();
			walk(root, steps, edges, new LinkedHashSet<>());
			return new Found(root, new ArrayList<>(edges));
		});
	}

	/**
	 * Finds the root vertices of the query with the embedded sub-graph that the transitions reach. For an update
	 * the roots stay: only the edges of their root transitions and the sub-graph go.
	 */
	@Procedure(name = "spectrum.ogm.findForRemove", mode = Mode.READ)
	public Stream<Removal> findForRemove(@Name("rootAlias") String rootAlias, @Name("query") String query,
			@Name("parameters") Map<String, Object> parameters, @Name("transitions") List<String> transitions,
			@Name("rootTransitions") List<String> rootTransitions, @Name("keyFields") List<String> keyFields,
			@Name("forUpdate") boolean forUpdate) {
		List<Transition> steps = parse(transitions);
		List<Transition> rootSteps = parse(rootTransitions);
		Map<String, String> keys = keyFields.stream().map(keyField -> keyField.split("\\|"))
				.collect(Collectors.toMap(parts -> parts[0], parts -> parts[1], (first, second) -> first));
		Set<Node> nodes = new LinkedHashSet<>();
		Set<Relationship> relationships = new LinkedHashSet<>();
		for (Node root : roots(rootAlias, query, parameters)) {
			Set<Node> reached = new LinkedHashSet<>();
			walk(root, steps, relationships, reached);
			if (forUpdate) {
				reached.remove(root);
				rootSteps.forEach(step -> step.follow(root).forEach(relationships::add));
			}
			nodes.addAll(reached);
		}
		return Stream.of(new Removal(
				nodes.stream().map(node -> key(node, keys) + "|" + node.getId()).collect(Collectors.toList()),
				relationships.stream().map(edge -> edge.getType().name() + "|" + edge.getId()).collect(Collectors.toList())));
	}

	private List<Node> roots(String rootAlias, String query, Map<String, Object> parameters) {
		Map<Long, Node> roots = new LinkedHashMap<>();
		try (Result result = tx.execute(query, parameters)) {
			result.forEachRemaining(row -> {
				Node root = (Node) row.get(rootAlias);
				roots.putIfAbsent(root.getId(), root);
			});
		}
		return new ArrayList<>(roots.values());
	}

	private static void walk(Node node, List<Transition> steps, Set<Relationship> edges, Set<Node> reached) {
		if (!reached.add(node)) {
			return;
		}
		for (Transition step : steps) {
			for (Relationship edge : step.follow(node)) {
				edges.add(edge);
				walk(edge.getOtherNode(node), steps, edges, reached);
			}
		}
	}

	/** the label of the node, with its key value where the label has a key field */
	private static String key(Node node, Map<String, String> keys) {
		String label = node.getLabels().iterator().next().name();
		String keyField = keys.get(label);
		return keyField == null ? label : label + ":" + node.getProperty(keyField, "");
	}

	private static List<Transition> parse(List<String> transitions) {
		return transitions.stream().map(Transition::new).collect(Collectors.toList());
	}

	private static class Transition {

		private final Label from;
		private final RelationshipType type;
		private final Direction direction;
		private final Label to;

		Transition(String text) {
			Matcher matcher = TRANSITION.matcher(text);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Not a transition: " + text);
			}
			from = Label.label(matcher.group(1));
			type = RelationshipType.withName(matcher.group(3));
			direction = !matcher.group(2).isEmpty() ? Direction.INCOMING
					: !matcher.group(4).isEmpty() ? Direction.OUTGOING : Direction.BOTH;
			to = Label.label(matcher.group(5));
		}

		/** the edges of the transition from the node, to vertices with its target label */
		List<Relationship> follow(Node node) {
			List<Relationship> edges = new ArrayList<>();
			if (node.hasLabel(from)) {
				node.getRelationships(direction, type).forEach(edge -> {
					if (edge.getOtherNode(node).hasLabel(to)) {
						edges.add(edge);
					}
				});
			}
			return edges;
		}
	}
}
