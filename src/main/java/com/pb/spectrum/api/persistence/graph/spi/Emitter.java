package com.pb.spectrum.api.persistence.graph.spi;

/**
 * Writes a statement's text, with its values as parameters of the context.
 */
public interface Emitter {

	void emit(StringBuilder builder, EmitterContext context);
}
