/*
 * Tests configuration lookup. The default configuration must carry the JSON over HTTP classes, and
 * must still be found through the thread's context class loader when the library's own loader
 * cannot see it. A further test checks that toBuilder copies a configuration without touching the
 * original.
 */
package de.dfki.delight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.dfki.delight.common.JsonParameterConversionManager;
import de.dfki.delight.server.JsonOverHttpServletRequestHandler;
import de.dfki.delight.transport.HttpMethodCallSender;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

public class DelightConfigTest {

	@Test
	public void defaultConfigSetsTheJsonOverHttpClasses() throws Exception {
		DelightConfig cfg = DelightConfigFinder.getDefaultConfig();
		assertEquals(JsonOverHttpServletRequestHandler.class, cfg.getServletRequestHandlerClass());
		assertEquals(JsonParameterConversionManager.class, cfg.getParameterConversionManagerClass());
		assertEquals(HttpMethodCallSender.class, cfg.getMethodCallSenderClass());
		// getOption returns Object; the cast unboxes the false set by DefaultConfig.
		assertFalse((boolean) cfg.getOption(JsonOverHttpServletRequestHandler.Option.STRICT_SAME_ORIGIN_POLICY));
	}

	/**
	 * The library sits in a loader that does not see DefaultConfig (as in a shared container
	 * loader); the application's loader, the context loader, holds it.
	 */
	@Test
	public void defaultConfigIsLoadedThroughTheContextClassLoader() throws Exception {
		ClassLoader testLoader = getClass().getClassLoader();
		// With a null parent only the bootstrap classes are inherited. Non-Delight classes such as
		// JUnit and Gson are borrowed from the test loader, but de.dfki classes are refused, so
		// they must come from the URL loaders below.
		ClassLoader dependencies = new ClassLoader(null) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.startsWith("de.dfki.")) {
					throw new ClassNotFoundException(name);
				}
				return testLoader.loadClass(name);
			}
		};
		// The directory or jar holding the compiled Delight classes, used for both loaders below.
		URL classes = DelightConfigFinder.class.getProtectionDomain().getCodeSource().getLocation();
		// The library loader holds Delight but hides DefaultConfig and its lookup resource, as a
		// shared container loader would that lacks the application's configuration.
		URLClassLoader library = new URLClassLoader(new URL[] { classes }, dependencies) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.equals(DelightConfigFinder.DEFAULT_CONFIG_CLASSNAME)) {
					throw new ClassNotFoundException(name);
				}
				return super.findClass(name);
			}

			@Override
			public Enumeration<URL> findResources(String name) throws IOException {
				return name.equals(DelightConfigFinder.DEFAULT_CONFIG_RESOURCE) ? Collections.<URL> emptyEnumeration() : super.findResources(name);
			}
		};
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// The application loader sees the same classes, DefaultConfig included. Its parent is the
		// library, so DefaultConfig is the only Delight class it defines itself.
		try (URLClassLoader application = new URLClassLoader(new URL[] { classes }, library)) {
			Thread.currentThread().setContextClassLoader(application);
			// The finder is loaded from the library and called by reflection, so the lookup runs
			// inside the library loader and can only succeed through the context loader.
			assertNotNull(library.loadClass(DelightConfigFinder.class.getName()).getMethod("getDefaultConfigBuilder").invoke(null));
		} finally {
			// Restores the context loader for later tests even when the assertion fails.
			Thread.currentThread().setContextClassLoader(contextLoader);
			library.close();
		}
	}

	@Test
	public void toBuilderLeavesTheConfigUnchanged() throws Exception {
		// The option a set here must survive the change below unaltered.
		DelightConfig cfg = DelightConfigFinder.getDefaultConfigBuilder().setOption("a", "1").build();
		DelightConfig changed = cfg.toBuilder().setOption("a", "2").setOption("b", "3").build();
		assertEquals("1", cfg.getOption("a"));
		assertNull(cfg.getOption("b"));
		assertEquals("2", changed.getOption("a"));
		// Classes set before toBuilder are carried into the new configuration.
		assertEquals(JsonParameterConversionManager.class, changed.getParameterConversionManagerClass());
	}
}
