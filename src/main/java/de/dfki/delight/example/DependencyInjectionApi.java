package de.dfki.delight.example;

/**
 * The API of the handler registered as "dependency_injection".
 */
public interface DependencyInjectionApi {
	/**
	 * Takes no arguments, so a call sends no named parameters.
	 */
	String getAnswer();
}
