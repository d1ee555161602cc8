/*
 * Exercises DelightBackend directly, with no HTTP: handlers are registered by class or by
 * instance, and calls are built by a helper and run through the backend's invocation manager. The
 * tests cover lookup by explicit or annotated name, handler-name injection, choosing between
 * overloads by parameter name, refusing classes that lack parameter names or an interface unless
 * config problems are ignored, and running @PreDestroy when the backend is disposed.
 */
package de.dfki.delight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.example.HandlerWithoutInterface;
import de.dfki.delight.example.ServiceWithPredfinedHandlerName;
import de.dfki.delight.transport.MethodCall;
import de.dfki.delight.util.CharSequenceCompiler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class DelightBackendTest {

	/**
	 * When a class is registered without an explicit name, the annotated name becomes its handler
	 * name, so GreeterImpl is also reachable as "greeter".
	 */
	@HandlerName("greeter")
	public interface Greeter {
		String greet(String name);
	}

	public static class GreeterImpl implements Greeter {
		/**
		 * Static because the backend holds the instance; disposeRunsPreDestroy resets it before
		 * dispose so that only dispose can set it.
		 */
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

	/**
	 * The two overloads differ only in the name and type of their second parameter; the request is
	 * injected, so a caller sends just "a" or "b".
	 */
	public interface Overloads {
		String which(HttpServletRequest request, String a);

		String which(HttpServletRequest req, int b);
	}

	public static class OverloadsImpl implements Overloads {
		@Override
		public String which(@InjectRequest HttpServletRequest request, String a) {
			return "a=" + a;
		}

		@Override
		public String which(@InjectRequest HttpServletRequest req, int b) {
			return "b=" + b;
		}
	}

	/**
	 * nameValues holds name, value pairs; integer division drops a trailing odd element, so three
	 * strings give one parameter. Each value goes in as a string, and only the parameter name is
	 * set on its ParameterInfo.
	 */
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
		// The same class is registered twice, once under an explicit name and once under its
		// annotated name, and each name is then called.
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
		// The injected name is the one the handler was registered under, so the same class answers
		// "first" and "api_with_handlername".
		assertEquals("first", call(backend, "first", "getHandlerName").getValue());
		assertEquals("api_with_handlername", call(backend, "api_with_handlername", "getHandlerName").getValue());
	}

	@Test
	public void overloadsWithInjectedRequestsAreFoundByTheirOwnNames() throws Throwable {
		DelightBackend backend = new Delight(DelightConfigFinder.getDefaultConfig()).createBackend();
		backend.addHandlerByClass("overloads", OverloadsImpl.class);
		// The overload is picked by parameter name: "a" selects the String version, while "b"
		// selects the int version and "3" is converted to 3.
		assertEquals("a=x", call(backend, "overloads", "which", "a", "x").getValue());
		assertEquals("b=3", call(backend, "overloads", "which", "b", "3").getValue());
	}

	@Test
	public void handlersCompiledWithoutParameterNamesAreNotAdded() throws Exception {
		// Source for an interface and its implementation, compiled at run time so that the classes
		// carry no parameter names.
		Map<String, CharSequence> sources = new LinkedHashMap<>();
		sources.put("nonames.Echo", "package nonames; public interface Echo { String echo(String text); }");
		sources.put("nonames.EchoImpl", "package nonames; public class EchoImpl implements Echo { public String echo(String text) { return text; } }");
		CharSequenceCompiler<?> compiler = new CharSequenceCompiler<>(getClass().getClassLoader(), Collections.<String> emptyList());
		compiler.compile(sources, null);
		DelightBackend backend = new Delight(DelightConfigFinder.getDefaultConfig()).createBackend();
		// The class exists only in the compiler's class loader, so it has to be loaded through it.
		backend.addHandlerByClass("echo", compiler.getClassLoader().loadClass("nonames.EchoImpl"));
		// Registration is refused without an exception being thrown; the handler simply cannot be
		// found under its name.
		assertNull(backend.getHandlerMethodInvocationManager().getHandlerByName("echo"));
	}

	@Test
	public void handlersWithoutInterfaceNeedIgnoredConfigProblems() throws Exception {
		// With ignoreConfigProblems false, a handler class without an interface is not registered.
		// The lenient backend below registers it and stores an instance of that class.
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
		// Reset after registration and before dispose, since the static flag may already be true
		// from another test.
		GreeterImpl.destroyed = false;
		backend.dispose();
		assertTrue(GreeterImpl.destroyed);
	}
}
