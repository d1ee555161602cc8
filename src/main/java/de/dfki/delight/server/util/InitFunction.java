/*
 * Callback that initializes a given object and may throw any exception.
 */
package de.dfki.delight.server.util;

@FunctionalInterface
public interface InitFunction<S>
{
	void init(S object) throws Exception;
}
