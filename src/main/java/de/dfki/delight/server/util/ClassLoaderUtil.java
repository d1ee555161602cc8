package de.dfki.delight.server.util;

public class ClassLoaderUtil
{
	/**
	 * The thread's context class loader, or the loader of Delight itself where the thread has none.
	 */
	public static ClassLoader getContextClassLoader()
	{
		// A thread's context loader may be set to null, so this check keeps the fallback in place.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return classLoader != null ? classLoader : ClassLoaderUtil.class.getClassLoader();
	}
}
