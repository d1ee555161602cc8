/*
 * Sets up and runs an embedded Delight server from code. A default config builder gets some fixed
 * options, and config problems are set to be ignored. The server is then given a port, a context
 * path, an async timeout and extra HK2 bindings. Named handler classes are registered inside the
 * init callback before the server starts.
 */
package de.dfki.delight.example;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.server.DelightServer;

import java.util.concurrent.TimeUnit;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class ExampleEmbeddedServer {
    public static void main(String[] args) throws Exception {
        //setup config
        DelightConfig cfg = DelightConfigFinder.getDefaultConfigBuilder()
                .usePresentFeatures(true)
                .setOption("STRICT_SAME_ORIGIN_POLICY", false)
                .setOption("mvn-micro-repo.groupId", "dfki.sds.delight")
                .setOption("mvn-micro-repo.artifactId","example")
                .setOption("mvn-micro-repo.version","0.1-alpha-fluent-SNAPSHOT")
                .setOption("mvn-micro-repo.delightVersion","4.0-SNAPSHOT")
                .setOption("stats.logInterval", 10)
                .ignoreConfigProblems(true)
                .build();

        // Created before the server so the binder lambda can capture this same instance and bind
        // it below.
        ServiceBackendImpl someImplementationRequiredByAHandler = new ServiceBackendImpl();

        //create server
        DelightServer server = new DelightServer(cfg)
                .port(8080)
                .contextPath("/example-delight-webapp")
                .asyncTimeout(5, TimeUnit.MINUTES)
            .customBindings((AbstractBinder customBinder) -> {
                    // HK2 binds the constant 42 as an Integer qualified by the name "answer", so
                    // only injection points asking for that name receive it.
                    customBinder.bind(42).to(Integer.class).named("answer");
                    // Binds this single instance rather than a class, so every injection of
                    // ServiceBackendApi gets the object created above.
                    customBinder.bind(someImplementationRequiredByAHandler).to(ServiceBackendApi.class);
            }).init(backend -> {

                //example handler, registered by its class
                backend.addHandlerByClass("myHandler", ExampleHandler.class);

                //if the name of the handler class is different than the JavaScript name -> StringParam
                backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);

                backend.addHandlerByClass("sse", SseHandler.class);

                // Unlike the other registrations, no name is passed here.
                backend.addHandlerByClass(ServiceWithPredfinedHandlerName.class);

                backend.addHandlerByClass("dependency_injection", ServiceWithCustomDependencyInjection.class);

                //no ServiceInterface
                backend.addHandlerByClass("server-only", HandlerWithoutInterface.class);
                });

        //run it
        server.start();
        // main does not return until this call returns.
        server.waitForShutdown();
    }

}
