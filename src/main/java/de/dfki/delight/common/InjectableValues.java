package de.dfki.delight.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Values keyed by exact class; adding a second value for the same class replaces the first.
 */
public class InjectableValues {
	/**
	 * Default empty instance.
	 */
	public final static InjectableValues NONE = new InjectableValues();

	/**
	 * Map that contains entries
	 */
	private Map<Class<?>, Object> values = new HashMap<>();

	/**
	 * Method to add a value to be injected, keyed by its class.
	 * 
	 * @param clazz
	 *            of the value to add
	 * @param val
	 *            value to add
	 * @return InjectableValues to return for chaining
	 */
	public <T> InjectableValues add(Class<T> clazz, T val) {
		values.put(clazz, val);
		return this;
	}

	public <T> T get(Class<T> clazz) {
		// Returns null when nothing is stored for the class; lookup does not fall back to
		// superclasses or interfaces.
		return clazz.cast(values.get(clazz));
	}
}
