package de.dfki.delight.example;

import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightException;
import de.dfki.delight.di.Bindings;
import de.dfki.delight.server.AbstractDelightDispatcherServlet;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.util.InitFunction;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

@WebServlet(urlPatterns = { "/*", "" }, loadOnStartup = 1, asyncSupported = true)
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10)
public final class ExampleDispatcherServlet extends AbstractDelightDispatcherServlet {

	private static final long serialVersionUID = 9150648409043641572L;

	// backend service which is injected into a handler
	private ServiceBackendApi someBackendServiceRequiredByAHandler;

	/**
	 * custom configuration of options (key/value pairs)
	 */
	@Override
	protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException {
		// Options are layered on the defaults from the superclass, so any key set here overrides
		// the inherited value.
		return super.getDelightConfigBuilder()
				// disable the strict same origin policy
				.setOption("STRICT_SAME_ORIGIN_POLICY", false)
				// repository and POM configuration
				.setOption("mvn-micro-repo.groupId", "dfki.sds.delight")
				.setOption("mvn-micro-repo.artifactId", "example")
				.setOption("mvn-micro-repo.version", "0.1-alpha-fluent-SNAPSHOT")
				.setOption("mvn-micro-repo.delightVersion", "4.0-SNAPSHOT")
				// interval for logging dispatcher statistics
				.setOption("stats.logInterval", 10)
				// only use features which are present
				.usePresentFeatures(true)
				// ignore problems with the given configuration
				.ignoreConfigProblems(true);
	}

	/**
	 * add some dependency-injection example bindings
	 */
	protected Bindings doCustomBindings() {
		// The Integer 42 is bound under the name "answer", so only injection points asking for
		// that name receive it.
		return (AbstractBinder binder) -> { binder
				// bind some Integer which will be available as dependency
				.bind(42).to(Integer.class)
				.named("answer");
			// bind the backend service provider to inject it into an handler which needs it
			binder.bind(getSomeBackendServiceRequiredByAHandler()).to(ServiceBackendApi.class);
		};
	}
	
	// Returns null until init has run.
	public ServiceBackendApi getSomeBackendServiceRequiredByAHandler() {
		return someBackendServiceRequiredByAHandler;
	}

	@Override
	public void init(final ServletConfig servletConfig) throws ServletException {
		// The backend must exist before super.init runs, since initialization is what applies
		// doCustomBindings; created afterwards, null would be bound as the ServiceBackendApi.
		someBackendServiceRequiredByAHandler = new ServiceBackendImpl();
		super.init(servletConfig);
	}

	/**
	 * registers the example handlers at the Delight dispatcher backend
	 */
	public InitFunction<DelightBackend> getBackendInitializer() {
		return (DelightBackend backend) -> {
			backend.addHandlerByClass("myHandler", ExampleHandler.class);
			backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);
			backend.addHandlerByClass("sse", SseHandler.class);
			// No name is given here, so the handler's name has to come from the class itself.
			backend.addHandlerByClass(ServiceWithPredfinedHandlerName.class);
			backend.addHandlerByClass("dependency_injection", ServiceWithCustomDependencyInjection.class);
			backend.addHandlerByClass("server-only", HandlerWithoutInterface.class);
		};
	}

}
