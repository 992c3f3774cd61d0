package com.pb.spectrum.api.persistence.query;

/**
 * An operand with its leading and trailing white space removed.
 */
public class TrimOperand implements Operand {

	private final Operand operand;

	public TrimOperand(Operand operand) {
		this.operand = operand;
	}

	public Operand getOperand() {
		return operand;
	}
}
