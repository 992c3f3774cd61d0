package com.pb.spectrum.api.persistence.graph.spi;

import java.util.Map;
import java.util.Set;

/**
 * The key field of each label, and the labels that are known.
 */
public interface GraphSchemaInfo {

	/** the key field of the first of the labels that has one, or null */
	String getKeyField(Set<String> labels);

	Map<String, String> getKeyFields();

	boolean isLabelExist(String label);

	void registerKeyField(String label, String keyField);

	void unregisterKeyField(String label);
}
