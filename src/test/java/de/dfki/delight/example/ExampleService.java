/*
 * Starts the example server once, lazily, and hands its base URL to all tests that share it. It
 * registers the example handlers and binds the values those handlers get injected. It also sets
 * the options read by the documentation and Maven repository features.
 */
package de.dfki.delight.example;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.server.DelightServer;

import java.util.concurrent.TimeUnit;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * The example service as ExampleEmbeddedServer sets it up, started once on a free port.
 */
public class ExampleService {

	public static final String CONTEXT_PATH = "/example-delight-webapp";

	private static String url;

	/**
	 * Synchronized, so tests calling at once start only one server; later calls return the cached
	 * URL.
	 */
	public static synchronized String url() throws Exception {
		if (url == null) {
			// Present features are enabled, and the mvn-micro-repo options give the coordinates
			// the repository feature serves. ignoreConfigProblems lets HandlerWithoutInterface be
			// registered.
			DelightConfig cfg = DelightConfigFinder.getDefaultConfigBuilder()
					.usePresentFeatures(true)
					.setOption("STRICT_SAME_ORIGIN_POLICY", false)
					.setOption("mvn-micro-repo.groupId", "dfki.sds.delight")
					.setOption("mvn-micro-repo.artifactId", "example")
					.setOption("mvn-micro-repo.version", "0.1-alpha-fluent-SNAPSHOT")
					.setOption("mvn-micro-repo.delightVersion", "4.0-SNAPSHOT")
					.setOption("stats.logInterval", 10)
					.ignoreConfigProblems(true)
					.build();
			ServiceBackendImpl backendService = new ServiceBackendImpl();
			// Port 0 lets the system choose a free port; getPort reports the real one after start.
			DelightServer server = new DelightServer(cfg).port(0).contextPath(CONTEXT_PATH)
					.asyncTimeout(5, TimeUnit.MINUTES)
					.customBindings((AbstractBinder binder) -> {
						// These bindings satisfy the @Named("answer") Integer and the
						// ServiceBackendApi field of ServiceWithCustomDependencyInjection.
						binder.bind(42).to(Integer.class).named("answer");
						binder.bind(backendService).to(ServiceBackendApi.class);
					}).init(backend -> {
						backend.addHandlerByClass("myHandler", ExampleHandler.class);
						backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);
						backend.addHandlerByClass("sse", SseHandler.class);
						backend.addHandlerByClass(ServiceWithPredfinedHandlerName.class);
						backend.addHandlerByClass("dependency_injection", ServiceWithCustomDependencyInjection.class);
						backend.addHandlerByClass("server-only", HandlerWithoutInterface.class);
					});
			server.start();
			// Set only after start succeeds, so a failed start is tried again on the next call.
			url = "http://localhost:" + server.getPort() + CONTEXT_PATH;
		}
		return url;
	}
}
