/*
 * Returns a new random UUID in its standard string form.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import java.util.UUID;

/**
 * Generates random UUID strings.
 */
public class UUIDGenerator {
	
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

}
