package de.dfki.delight.example;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * A handler whose values come from the custom bindings of the server: the Integer bound as
 * "answer" and the ServiceBackendApi.
 */
public class ServiceWithCustomDependencyInjection implements DependencyInjectionApi {

	@Inject
	@Named("answer")
	protected Integer answer;

	@Inject
	protected ServiceBackendApi serviceBackend;

	@Override
	public String getAnswer() {
		// The answer is unboxed to int here, so a missing or null binding throws
		// NullPointerException.
		return serviceBackend.explain(answer);
	}
}
