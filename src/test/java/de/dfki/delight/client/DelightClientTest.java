/*
 * Tests the Java client against the example service. It covers remote handler errors, unknown
 * handler names, handler names taken from an annotation, proxies for abstract API classes, and
 * values injected on the server. One client is made for the class and shared by every test.
 */
package de.dfki.delight.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;
import de.dfki.delight.example.AbstractInterface;
import de.dfki.delight.example.ApiWithHandlerName;
import de.dfki.delight.example.DependencyInjectionApi;
import de.dfki.delight.example.ExampleService;
import de.dfki.delight.example.ExampleServiceInterface;

import java.lang.reflect.UndeclaredThrowableException;

import org.junit.BeforeClass;
import org.junit.Test;

public class DelightClientTest {

	private static DelightClient client;

	@BeforeClass
	public static void connect() throws Exception {
		// Starts the shared example server on first use.
		client = new Delight(DelightConfigFinder.getDefaultConfig()).connectingTo(ExampleService.url());
	}

	@Test
	public void handlerExceptionIsRaisedAtTheClient() {
		ExampleServiceInterface api = client.usingApi("myHandler", ExampleServiceInterface.class);
		try {
			// The server answers 500 with a generic text, which the HTTP sender puts at the end of
			// the DelightException message.
			api.checkErrorLog4HiddenPasswort("user", "secret");
			fail("exception expected");
		} catch (Exception e) {
			assertTrue(e instanceof DelightException);
			assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP 500: Error handling the request, see the server log"));
		}
	}

	@Test
	public void unknownHandlerIsRaisedAsNotFound() {
		try {
			client.usingApi("nobody", ApiWithHandlerName.class).sendGreetings();
			fail("exception expected");
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("HTTP 404"));
		}
	}

	@Test
	public void handlerNameComesFromTheAnnotation() {
		// No name is passed, so the client takes it from the API type's HandlerName annotation.
		ApiWithHandlerName api = client.usingApi(ApiWithHandlerName.class);
		assertEquals("api_with_handlername", api.getHandlerName());
	}

	@Test
	public void abstractApiClassesGetAProxy() {
		AbstractInterface api = client.usingApi("abstract", AbstractInterface.class);
		api.doSomething("text");
	}

	@Test
	public void customBindingsReachTheHandler() {
		// The 42 and the backend's wording both come from the custom bindings in ExampleService.
		assertEquals("The answer is 42", client.usingApi("dependency_injection", DependencyInjectionApi.class).getAnswer());
	}
}
