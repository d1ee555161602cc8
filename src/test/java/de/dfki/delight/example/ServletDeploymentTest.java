/*
 * Deploys Delight as a servlet in embedded Jetty and Tomcat and calls it with plain HTTP GET. It
 * covers the example servlet in both containers, the default dispatcher servlet with a handler
 * added after start, and a dispatcher with no backend registered.
 */
package de.dfki.delight.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.dfki.delight.server.BlaImpl;
import de.dfki.delight.server.DefaultDelightDispatcherServlet;
import de.dfki.delight.server.DispatcherServlet;
import de.dfki.delight.server.ServletUtils;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class ServletDeploymentTest {

	/**
	 * Reads the whole body as UTF-8; an error status raises an IOException.
	 */
	private static String get(String url) throws Exception {
		return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
	}

	/**
	 * Asks the system for a free port and closes the socket so the server can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void annotatedServletRunsInJetty() throws Exception {
		int port = freePort();
		new ExampleForEmbeddedServer().startJettyServer(port);
		// A GET with a query parameter supplies the method's argument, here name=bob.
		assertEquals("The answer is 42", get("http://localhost:" + port + "/delight/dependency_injection/getAnswer"));
		assertEquals("Hello bob, from the server only", get("http://localhost:" + port + "/delight/server-only/hello?name=bob"));
	}

	@Test
	public void servletRunsInTomcat() throws Exception {
		int port = freePort();
		// Tomcat is started on its own daemon thread and polled below until it answers.
		Thread tomcat = new Thread(() -> {
			try {
				new ExampleForEmbeddedServer().startTomcatServer(port);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		tomcat.setDaemon(true);
		tomcat.start();
		String url = "http://localhost:" + port + "/app/example/dependency_injection/getAnswer";
		// Retries while the connection fails, up to 100 times with 200 ms between tries, about 20
		// seconds in all. The assertion after the loop then reports a server that never came up.
		for (int i = 0; i < 100; i++) {
			try {
				get(url);
				break;
			} catch (java.io.IOException notYetStarted) {
				Thread.sleep(200);
			}
		}
		assertEquals("The answer is 42", get(url));
		// The servlet root, where the container reports no path info, asks for no method.
		HttpURLConnection root = (HttpURLConnection) new URL("http://localhost:" + port + "/app/example").openConnection();
		assertEquals(404, root.getResponseCode());
	}

	@Test
	public void defaultServletServesHandlersAddedToItsBackend() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		ServletHolder holder = new ServletHolder(new DefaultDelightDispatcherServlet());
		// Init order 1 starts the servlet with the server, so its request handler exists before a
		// handler is added to it.
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		server.setHandler(context);
		server.start();
		try {
			// Handlers can be added to a running servlet through the request handler found in its
			// servlet context.
			ServletUtils.getServletRequestHandler(context.getServletContext()).addHandlerByClass("bla", BlaImpl.class);
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			assertEquals("bla: x", get("http://localhost:" + port + "/app/bla/do_bla?msg=x"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failuresBeforeABackendIsRegisteredAnswer500WithoutTheTrace() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// A bare DispatcherServlet has no backend registered, so every call fails.
		context.addServlet(new ServletHolder(new DispatcherServlet()), "/*");
		server.setHandler(context);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/bla/do_bla").openConnection();
			assertEquals(500, connection.getResponseCode());
			String body = IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8);
			// The 500 body must not include the exception text, only a generic message.
			assertFalse(body, body.contains("NullPointerException"));
		} finally {
			server.stop();
		}
	}
}
