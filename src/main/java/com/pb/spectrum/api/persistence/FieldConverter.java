package com.pb.spectrum.api.persistence;

/**
 * Converts a field value to the value that is stored, and back.
 * Implementations need a public no-argument constructor.
 */
public interface FieldConverter<F, T> {

	T marshal(F value);

	F unmarshal(T value);
}
