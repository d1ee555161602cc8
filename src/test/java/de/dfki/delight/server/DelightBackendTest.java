package de.dfki.delight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.example.HandlerWithoutInterface;
import de.dfki.delight.example.ServiceWithPredfinedHandlerName;
import de.dfki.delight.transport.MethodCall;

import java.util.Arrays;

import javax.annotation.PreDestroy;

import org.junit.Test;

public class DelightBackendTest {

	@HandlerName("greeter")
	public interface Greeter {
		String greet(String name);
	}

	public static class GreeterImpl implements Greeter {
		static boolean destroyed;

		@Override
		public String greet(String name) {
			return "hello " + name;
		}

		@PreDestroy
		public void destroy() {
			destroyed = true;
		}
	}

	private static ParameterValue call(DelightBackend backend, String handler, String method, String... nameValues) throws Throwable {
		ParameterValue[] params = new ParameterValue[nameValues.length / 2];
		for (int i = 0; i < params.length; i++) {
			ParameterInfo info = new ParameterInfo();
			info.setParameterName(nameValues[2 * i]);
			params[i] = new ParameterValue(info, nameValues[2 * i + 1]);
		}
		return backend.getHandlerMethodInvocationManager().performCall(new MethodCall(handler, method, Arrays.asList(params)));
	}

	@Test
	public void handlersAreCalledByTheNamesTheyAreRegisteredUnder() throws Throwable {
		DelightBackend backend = new Delight(DelightConfigFinder.getDefaultConfig()).createBackend();
		backend.addHandlerByClass("byName", GreeterImpl.class);
		backend.addHandlerByClass(GreeterImpl.class);
		assertEquals("hello you", call(backend, "byName", "greet", "name", "you").getValue());
		assertEquals("hello me", call(backend, "greeter", "greet", "name", "me").getValue());
	}

	@Test
	public void handlerNameIsInjected() throws Throwable {
		DelightBackend backend = new Delight(DelightConfigFinder.getDefaultConfig()).createBackend();
		backend.addHandlerByClass("first", ServiceWithPredfinedHandlerName.class);
		backend.addHandlerByClass(ServiceWithPredfinedHandlerName.class);
		assertEquals("first", call(backend, "first", "getHandlerName").getValue());
		assertEquals("api_with_handlername", call(backend, "api_with_handlername", "getHandlerName").getValue());
	}

	@Test
	public void handlersWithoutInterfaceNeedIgnoredConfigProblems() throws Exception {
		DelightBackend strict = new Delight(DelightConfigFinder.getDefaultConfigBuilder().ignoreConfigProblems(false).build()).createBackend();
		strict.addHandlerByClass("server-only", HandlerWithoutInterface.class);
		assertNull(strict.getHandlerMethodInvocationManager().getHandlerByName("server-only"));

		DelightBackend lenient = new Delight(DelightConfigFinder.getDefaultConfigBuilder().ignoreConfigProblems(true).build()).createBackend();
		lenient.addHandlerByClass("server-only", HandlerWithoutInterface.class);
		assertTrue(lenient.getHandlerMethodInvocationManager().getHandlerByName("server-only") instanceof HandlerWithoutInterface);
	}

	@Test
	public void disposeRunsPreDestroy() throws Exception {
		DelightBackend backend = new Delight(DelightConfigFinder.getDefaultConfig()).createBackend();
		backend.addHandlerInstance("greeter", new GreeterImpl());
		GreeterImpl.destroyed = false;
		backend.dispose();
		assertTrue(GreeterImpl.destroyed);
	}
}
