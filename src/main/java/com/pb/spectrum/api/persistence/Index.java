package com.pb.spectrum.api.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An index over fields of an entity type, declared in {@link Indexes}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {

	String[] fields();

	boolean unique();
}
