package de.dfki.delight.util;

public class StopWatch {

	/**
	 * Formats a duration in milliseconds as days, hours, minutes, seconds and milliseconds, e.g.
	 * 93784005 gives "1d 02:03:04.005".
	 */
	public static String formatTimeDistance(long millis) {
		// For negative input every field comes out negative, since Java's / and % truncate toward
		// zero.
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		return String.format("%dd %02d:%02d:%02d.%03d", days, hours % 24, minutes % 60, seconds % 60, millis % 1000);
	}
}
