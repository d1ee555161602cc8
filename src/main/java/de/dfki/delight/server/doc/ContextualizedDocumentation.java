/*
 * Holds a documentation text together with its own copy of a key/value context and expands
 * placeholders in the text on each getText call. Context maps placeholder keys to string values.
 * The constructors copy the given context, so later puts on the caller's instance do not change
 * this documentation. getText hands the stored context and raw text to processText, which
 * subclasses may override.
 */
package de.dfki.delight.server.doc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

public class ContextualizedDocumentation
{
	/**
	 * Has an empty context, so getText returns the raw text unchanged.
	 */
	public static final ContextualizedDocumentation NONE = new ContextualizedDocumentation("no documentation");

	public static class Context
	{
		public static final String ROOT_URL = "ROOT_URL";
		public static final String ROOT_PATH = "ROOT_PATH";
		public static final String HOST = "HOST";
		public static final String PORT = "PORT";
		public static final String DELIGHT_VERSION = "DELIGHT_VERSION";
		public static final String DELIGHT_GROUPID = "DELIGHT_GROUPID";
		/**
		 * put only stores Strings, but get casts to whatever type the caller expects, so asking
		 * for a non-String type fails with ClassCastException at the caller.
		 */
		private Map<String, Object> entries;


		public Context()
		{
			this.entries = new HashMap<>();
		}


		public Context(Context other)
		{
			this.entries = new HashMap<>(other.entries);
		}


		/**
		 * Rejects null keys and values and returns this so calls can be chained; a repeated key
		 * replaces the earlier value.
		 */
		public Context put(String key, String value)
		{
			Objects.requireNonNull(key, "Context key must not be null");
			Objects.requireNonNull(value, "Context value must not be null");
			this.entries.put(key, value);
			return this;
		}


		@SuppressWarnings("unchecked")
		public <T> T get(String key)
		{
			return (T) this.entries.get(key);
		}


		/**
		 * This is the live key view of the map, so removing a key here removes its entry.
		 */
		public Set<String> getKeys()
		{
			return this.entries.keySet();
		}


		/**
		 * Read-only, but it still reflects puts made after the call.
		 */
		public Map<String, Object> asMap()
		{
			return Collections.unmodifiableMap(this.entries);
		}


		@Override
		public String toString()
		{
			return "Context [entries=" + this.entries + "]";
		}
	}

	private Context context;
	private String rawText;


	public ContextualizedDocumentation(Context context, String text)
	{
		this.context = new Context(context);
		this.rawText = text;
	}


	public ContextualizedDocumentation(String text)
	{
		this.context = new Context();
		this.rawText = text;
	}


	public String getRawText()
	{
		return this.rawText;
	}


	protected Context getContext()
	{
		return this.context;
	}


	public String getText()
	{
		return processText(getContext(), getRawText());
	}


	protected String processText(Context context, String source)
	{
		String text = source;

		// The values are quoted so that '$' and '\' in them are inserted literally
		// instead of being read as group references by replaceAll.

		// turn "${ROOT_PATH}" or "$ROOT_PATH" into "/foo/bar"; longest keys first
		Iterator<String> keys = context.getKeys().stream()
				.sorted((s1, s2) -> -Integer.compare(s1.length(), s2.length()))
				.iterator();
		// Longest keys go first so that a key which is a prefix of another does not eat it. For
		// example, with HOST and HOSTNAME, "$HOSTNAME" would otherwise become the HOST value
		// followed by "NAME".
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = Matcher.quoteReplacement(String.valueOf((Object) context.get(key)));
			text = text.replaceAll("\\$\\{" + key + "\\}", value);
			text = text.replaceAll("\\$" + key, value);
		}
		return text;
	}


	@Override
	public String toString()
	{
		return "FeatureDocumentation [context=" + this.context + ", text=" + this.rawText + "]";
	}
}
