package de.dfki.delight.server.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * PatternCache
 * {@link Pattern} are Thread-Safe. (Singleton: Caching Patterns for performance gain)
 */
public class PatternCache
{
	/**
	 * Grows without bound; every distinct expression stays cached for the life of the class.
	 */
	private static ConcurrentHashMap<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>();


	/**
	 * Gets the cached pattern.
	 *
	 * @param s
	 *            a valid regular expression
	 * @return A matching pattern instance.
	 */
	public static Pattern getPatternFor(String s)
	{
		Pattern p = patterns.get(s);
		if (p == null)
		{
			p = Pattern.compile(s);
			patterns.put(s, p);
		}
		return p;
	}

}
