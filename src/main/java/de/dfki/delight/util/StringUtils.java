package de.dfki.delight.util;

public class StringUtils {

	/**
	 * True for null, the empty string and strings of white space only.
	 */
	public static boolean nullOrWhitespace(String str) {
		// trim() strips only characters up to U+0020, so other Unicode spaces count as content.
		return str == null || str.trim().isEmpty();
	}
}
