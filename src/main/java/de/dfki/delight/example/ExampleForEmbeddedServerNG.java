/*
 * Starts the same handlers with the fluent DelightServer instead of a servlet container. It sets
 * the port, the path and the four parameter names the servlet declares, registers both handlers in
 * the callback, then blocks in waitForShutdown.
 */
package de.dfki.delight.example;

import de.dfki.delight.server.DelightServer;

public class ExampleForEmbeddedServerNG {

	public static void main(String[] args) throws Exception {
		
		DelightServer server = new DelightServer()
		.port(8080)
		.path("/example-delight-webapp/delight")
		.param("microMvnGroupId", "dfki.km.delight")
		.param("microMvnArtifactId", "bla")
		.param("microMvnVersion", "0.1-SNAPSHOT")
		.param("microMvnDelightVersion", "3.4-SNAPSHOT")
		.handlers(delightBackend -> {
			delightBackend.addHandlerByClass("myHandler", ExampleHandler.class);
			delightBackend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);
		});
		server.start();
		server.waitForShutdown();
		
	}
	
}
