package de.dfki.delight.example;

import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightException;
import de.dfki.delight.server.AbstractDelightDispatcherServlet;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.util.InitFunction;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

/**
 * loadOnStartup makes the container start this servlet at deployment, not on the first request.
 * Uploads below 10 MiB (1024*1024*10) stay in memory; larger ones go to disk.
 */
@WebServlet(urlPatterns= {"/delight/*"}, loadOnStartup = 1)
@MultipartConfig(fileSizeThreshold=1024*1024*10)
public final class ExampleDispatcherServlet extends AbstractDelightDispatcherServlet {

    private static final long serialVersionUID = 9150648409043641572L;

    @Override
    protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException {
        // Starting from the superclass builder keeps the base configuration, and the options below
        // are chained onto it.
        return super.getDelightConfigBuilder()
                .setOption("STRICT_SAME_ORIGIN_POLICY", false)

                // example of how to use Maven Micro Repository Mojo
                .setOption("mvn-micro-repo.groupId",              "dfki.km.delight")
                .setOption("mvn-micro-repo.artifactId",           "example")
                .setOption("mvn-micro-repo.version",              "0.1-alpha-fluent-SNAPSHOT")
                .setOption("mvn-micro-repo.delightVersion",       "4.0-SNAPSHOT")

                .setOption("stats.logInterval", "10")
        ;
    }

    // load and register client handlers for manual/remote method invocation
    public InitFunction<DelightBackend> getBackendInitializer() {
        // Both handlers are registered inside this lambda before usePresentFeatures is called.
        return backend -> {
            // register custom handler
            backend.addHandlerByClass("myHandler", ExampleHandler.class);

            // register handler implementing an abstract interface
            backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);

            backend.usePresentFeatures();
        };
    }
}
