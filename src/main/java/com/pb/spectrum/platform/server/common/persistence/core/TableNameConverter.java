package com.pb.spectrum.platform.server.common.persistence.core;

/**
 * If the name Contains any invalid characters replace them with underscores.
 */
public class TableNameConverter {

	/**
	 * Null returns null. Every character that is neither a letter nor a digit becomes "_", so
	 * "my-table 1" gives "my_table_1".
	 */
	public static String convertTablename(String name) {
		if (name == null) {
			return null;
		}
		String localName = name;
		for (int x = 0; x < name.length(); x++) {
			if (!Character.isAlphabetic(localName.charAt(x)) && !Character.isDigit(localName.charAt(x))) {
				localName = localName.replace(name.charAt(x), '_');
			}
		}
		return localName.trim().replace(' ', '_');
	}

}
