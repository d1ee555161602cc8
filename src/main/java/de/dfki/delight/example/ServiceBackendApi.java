package de.dfki.delight.example;

/**
 * A backend service that the example servers bind, so that a handler gets it injected.
 */
public interface ServiceBackendApi {
	/**
	 * ServiceWithCustomDependencyInjection calls this with its injected answer.
	 */
	String explain(int answer);
}
