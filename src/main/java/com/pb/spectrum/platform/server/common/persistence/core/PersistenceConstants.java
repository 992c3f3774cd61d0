/*
 * Shared string constants: an underscore separator and the $index field name.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

public interface PersistenceConstants {
	public static final String UNDERSCORE = "_";
	public static final String INDEX_FIELD = "$index";

}
