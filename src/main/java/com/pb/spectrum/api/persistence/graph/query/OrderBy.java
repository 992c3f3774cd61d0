/*
 * Pairs an operand with a sort direction for ordering results. Instances come only from the static
 * orderBy factory, because the constructor is private.
 */
package com.pb.spectrum.api.persistence.graph.query;

/**
 * Orders results by an operand.
 */
public class OrderBy {

	private final Operand operand;
	private final boolean ascending;

	private OrderBy(Operand operand, boolean ascending) {
		this.operand = operand;
		this.ascending = ascending;
	}

	public static OrderBy orderBy(Operand operand, boolean ascending) {
		return new OrderBy(operand, ascending);
	}

	public Operand getOperand() {
		return operand;
	}

	public boolean isAscending() {
		// True sorts ascending, false descending.
		return ascending;
	}
}
