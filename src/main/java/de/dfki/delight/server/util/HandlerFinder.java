package de.dfki.delight.server.util;

import java.util.Collection;

public class HandlerFinder
{
	public HandlerFinder()
	{
		// Uses the calling thread's context class loader.
		this(Thread.currentThread().getContextClassLoader());
	}


	/**
	 * The class loader argument is not stored.
	 */
	public HandlerFinder(ClassLoader cl)
	{
	}


	// not implemented, always returns null
	Collection<Class<?>> findAllHandlersInClassPath()
	{
		return null;
	}


	// not implemented, always returns null
	Collection<Class<?>> findHandlersWithScope(String scopeSelectionExpr)
	{
		return null;
	}
}
