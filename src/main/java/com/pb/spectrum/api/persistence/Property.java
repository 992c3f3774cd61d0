package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that is stored as a property. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	/** the stored name; empty means the field name */
	String name() default "";

	/** the converter of the value; FieldConverter itself means none */
	@SuppressWarnings("rawtypes")
	Class<? extends FieldConverter> converter() default FieldConverter.class;

	/**
	 * Has no default, so every field must state it. Only String and byte[] fields can be
	 * encrypted; any other type fails when persisted.
	 */
	boolean encrypted();
}
