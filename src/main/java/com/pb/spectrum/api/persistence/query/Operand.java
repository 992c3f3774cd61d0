package com.pb.spectrum.api.persistence.query;

/**
 * A side of a clause: a field, a value, or an expression of them.
 */
public interface Operand {
}
