package com.pb.spectrum.api.persistence.graph.query;

public interface WriteGraphStatement extends GraphStatement {

	/** sets the target to a value, or to the value of an operand */
	WriteGraphStatement set(Operand target, Object value);
}
