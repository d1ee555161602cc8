package de.dfki.delight.example;

import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightException;
import de.dfki.delight.server.AbstractDelightDispatcherServlet;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.util.InitFunction;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

/**
 * loadOnStartup makes the container initialize this servlet at deployment instead of on the first
 * request; the multipart threshold is 10 MiB (10485760 bytes), above which uploaded parts are
 * written to disk.
 */
@WebServlet(urlPatterns = { "/delight/*" }, loadOnStartup = 1, asyncSupported = true)
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10)
public final class ExampleDispatcherServlet extends AbstractDelightDispatcherServlet
{

	private static final long serialVersionUID = 9150648409043641572L;

	@Override
	protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException
	{
		// Starting from the parent's builder keeps its settings and layers these options on top.
		return super.getDelightConfigBuilder()

				.setOption("STRICT_SAME_ORIGIN_POLICY", false)

				.setOption("mvn-micro-repo.groupId", "dfki.km.delight")
				.setOption("mvn-micro-repo.artifactId", "example")
				.setOption("mvn-micro-repo.version", "0.1-alpha-fluent-SNAPSHOT")
				.setOption("mvn-micro-repo.delightVersion", "4.0-SNAPSHOT")

				.setOption("stats.logInterval", 10)

				.usePresentFeatures(true);
	}

	public InitFunction<DelightBackend> getBackendInitializer()
	{
		// Nothing is registered until the returned function is invoked with a backend.
		return backend -> {

			backend.addHandlerByClass("myHandler", ExampleHandler.class);
			backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);
			backend.addHandlerByClass("sse", SseHandler.class);
			// Unlike the three calls above, this overload passes no explicit name.
			backend.addHandlerByClass(ServiceWithPredfinedHandlerName.class);
		};
	}

}
