/*
 * Stand-in for the product's graph provider (the implementation of the graph SPI), over embedded Neo4j.
 * A graph statement written as Cypher. Each call adds a clause; emitting writes the clauses in order,
 * with every value passed as a parameter of the context.
 */
package com.pb.spectrum.graph.embedded;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.query.EdgeCriteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Operand;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.OrderBy;
import com.pb.spectrum.api.persistence.graph.query.Parameter;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.query.Return;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.api.persistence.graph.query.With;
import com.pb.spectrum.api.persistence.graph.query.WriteGraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Emitter;
import com.pb.spectrum.api.persistence.graph.spi.EmitterContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CypherStatement implements Match, With, Return, Emitter {

	private final List<Emitter> clauses = new ArrayList<>();
	private boolean setting;
	private boolean call;

	static CypherStatement match(VertexCriteria... criteria) {
		return new CypherStatement().add("MATCH ", criteria, CypherStatement::pattern);
	}

	static CypherStatement call(String procedure, Parameter... parameters) {
		CypherStatement statement = new CypherStatement();
		statement.call = true;
		statement.clauses.add((builder, context) -> {
			builder.append("CALL ").append(procedure).append('(');
			for (int i = 0; i < parameters.length; i++) {
				context.getParameters().put(parameters[i].getName(), parameters[i].getValue());
				builder.append(i > 0 ? ", $" : "$").append(parameters[i].getName());
			}
			builder.append(')');
		});
		return statement;
	}

	/** whether the statement calls a procedure */
	boolean isCall() {
		return call;
	}

	@Override
	public Match where(Operator operator) {
		return operator == null ? this : add(" WHERE ", new Operator[] {operator}, CypherStatement::operator);
	}

	@Override
	public With with(Result... results) {
		return add(" WITH ", results, CypherStatement::result);
	}

	@Override
	public Return returnValue(Result... results) {
		return add(" RETURN ", results, CypherStatement::result);
	}

	@Override
	public GraphStatement delete(boolean detach, Result... results) {
		return add(detach ? " DETACH DELETE " : " DELETE ", results, CypherStatement::result);
	}

	@Override
	public WriteGraphStatement set(Operand target, Object value) {
		Operand operand = value instanceof Operand ? (Operand) value : Operands.value(value);
		add(setting ? ", " : " SET ", new Operand[] {target}, CypherStatement::operand);
		setting = true;
		return add(" = ", new Operand[] {operand}, CypherStatement::operand);
	}

	@Override
	public GraphStatement merge(String fromAlias, String edgeAlias, String toAlias, Edge edge) {
		GraphEdge graphEdge = (GraphEdge) edge;
		clauses.add((builder, context) -> {
			builder.append(" MERGE (").append(name(fromAlias)).append(")-[").append(name(edgeAlias)).append(':')
					.append(name(graphEdge.getType())).append("]->(").append(name(toAlias)).append(')');
			String separator = " SET ";
			for (String key : graphEdge.properties.keySet()) {
				builder.append(separator).append(name(edgeAlias)).append('.').append(name(key)).append(" = $")
						.append(context.parameter(graphEdge.getProperty(key)));
				separator = ", ";
			}
		});
		return this;
	}

	@Override
	public With orderByWith(OrderBy... orderBys) {
		return orderBy(orderBys);
	}

	@Override
	public With skipWith(int skip) {
		return skip(skip);
	}

	@Override
	public With limitWith(int limit) {
		return limit(limit);
	}

	@Override
	public CypherStatement orderBy(OrderBy... orderBys) {
		return add(" ORDER BY ", orderBys, (builder, context, orderBy) -> {
			operand(builder, context, orderBy.getOperand());
			builder.append(orderBy.isAscending() ? "" : " DESC");
		});
	}

	@Override
	public CypherStatement skip(int skip) {
		clauses.add((builder, context) -> builder.append(" SKIP $").append(context.parameter(skip)));
		return this;
	}

	@Override
	public CypherStatement limit(long limit) {
		clauses.add((builder, context) -> builder.append(" LIMIT $").append(context.parameter(limit)));
		return this;
	}

	@Override
	public void emit(StringBuilder builder, EmitterContext context) {
		clauses.forEach(clause -> clause.emit(builder, context));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		EmitterContext context = new EmitterContext();
		emit(builder, context);
		return builder + " " + context.getParameters();
	}

	private interface Writer<T> {
		void write(StringBuilder builder, EmitterContext context, T item);
	}

	private <T> CypherStatement add(String keyword, T[] items, Writer<T> writer) {
		clauses.add((builder, context) -> {
			builder.append(keyword);
			join(builder, context, ", ", items, writer);
		});
		return this;
	}

	private static <T> void join(StringBuilder builder, EmitterContext context, String separator, Iterable<T> items, Writer<T> writer) {
		String next = "";
		for (T item : items) {
			builder.append(next);
			writer.write(builder, context, item);
			next = separator;
		}
	}

	private static <T> void join(StringBuilder builder, EmitterContext context, String separator, T[] items, Writer<T> writer) {
		join(builder, context, separator, Arrays.asList(items), writer);
	}

	static String name(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static void pattern(StringBuilder builder, EmitterContext context, VertexCriteria vertex) {
		EdgeCriteria edge = vertex.getEdge();
		if (edge != null) {
			pattern(builder, context, edge.getFrom());
			builder.append(edge.getDirection() == Direction.INCOMING ? "<-[" : "-[");
			builder.append(edge.getAlias() == null ? "" : name(edge.getAlias()));
			if (!edge.getTypes().isEmpty()) {
				builder.append(':');
				join(builder, context, "|", edge.getTypes(), (b, c, type) -> b.append(name(type)));
			}
			builder.append(edge.getDirection() == Direction.OUTGOING ? "]->" : "]-");
		}
		builder.append('(').append(vertex.getAlias() == null ? "" : name(vertex.getAlias()));
		vertex.getLabels().forEach(label -> builder.append(':').append(name(label)));
		if (!vertex.getProperties().isEmpty()) {
			builder.append(" {");
			join(builder, context, ", ", vertex.getProperties(), (b, c, property) ->
					b.append(name(property.getName())).append(": $").append(c.parameter(property.getValue())));
			builder.append('}');
		}
		builder.append(')');
	}

	private static void operator(StringBuilder builder, EmitterContext context, Operator operator) {
		if (operator instanceof Operators.LogicalOperator) {
			Operators.LogicalOperator logical = (Operators.LogicalOperator) operator;
			if (logical.getOperators().isEmpty()) {
				builder.append("true");
				return;
			}
			builder.append("NOT".equals(logical.getOp()) ? "NOT (" : "(");
			join(builder, context, " " + logical.getOp() + " ", logical.getOperators(), CypherStatement::operator);
			builder.append(')');
			return;
		}
		Operators.Comparison comparison = (Operators.Comparison) operator;
		if ("HAS".equals(comparison.getOp())) {
			builder.append("EXISTS { (");
			operand(builder, context, comparison.getLeft());
			builder.append(")-[:").append(name((String) ((Operands.ValueOperand) comparison.getRight()).getValue())).append("]-() }");
			return;
		}
		operand(builder, context, comparison.getLeft());
		builder.append(' ').append(comparison.getOp());
		if (comparison.getRight() != null) {
			builder.append(' ');
			operand(builder, context, comparison.getRight());
		}
	}

	private static void operand(StringBuilder builder, EmitterContext context, Operand operand) {
		if (operand instanceof Operands.ValueOperand) {
			builder.append('$').append(context.parameter(((Operands.ValueOperand) operand).getValue()));
		} else if (operand instanceof Operands.FieldOperand) {
			Operands.FieldOperand field = (Operands.FieldOperand) operand;
			builder.append(name(field.getAlias()));
			if (field.getName() != null) {
				builder.append('.').append(name(field.getName()));
			}
		} else {
			Operands.FunctionOperand function = (Operands.FunctionOperand) operand;
			boolean arithmetic = !Character.isLetter(function.getFunction().charAt(0));
			builder.append(arithmetic ? "(" : function.getFunction() + "(");
			join(builder, context, arithmetic ? " " + function.getFunction() + " " : ", ", function.getOperands(), CypherStatement::operand);
			builder.append(')');
		}
	}

	private static void result(StringBuilder builder, EmitterContext context, Result result) {
		Results.Expression expression = (Results.Expression) result;
		String function = expression.getFunction();
		if (function == null) {
			operand(builder, context, expression.getOperand());
		} else if (expression.getOperand() == null) {
			builder.append(function).append("(*)");
		} else {
			builder.append("distinct".equals(function) ? "collect(DISTINCT " : function + "(");
			operand(builder, context, expression.getOperand());
			builder.append(')');
		}
		if (expression.getName() != null) {
			builder.append(" AS ").append(name(expression.getName()));
		}
	}
}
