/*
 * Edge directions. BOTH prints with no arrow in GraphTransition's text form.
 */
package com.pb.spectrum.api.persistence.graph;

public enum Direction {
	OUTGOING, INCOMING, BOTH
}
