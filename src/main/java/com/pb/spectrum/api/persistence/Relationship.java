package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that is stored as edges to other vertices. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Relationship {

	/** the edge type; empty means the field name */
	String type() default "";

	Lifecycle lifecycle();

	Direction direction();

	/** EMBEDDED values belong to the entity; REFERENCE values are entities of their own */
	enum Lifecycle {
		EMBEDDED, REFERENCE
	}

	enum Direction {
		OUTGOING, INCOMING
	}
}
