package com.pb.spectrum.api.persistence.graph.query;

public interface Match extends WriteGraphStatement {

	/** filters the matches; a null operator filters nothing */
	Match where(Operator operator);

	With with(Result... results);

	Return returnValue(Result... results);

	/** deletes what the results name; detach also deletes the edges of deleted vertices */
	GraphStatement delete(boolean detach, Result... results);
}
