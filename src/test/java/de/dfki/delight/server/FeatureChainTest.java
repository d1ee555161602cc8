/*
 * Builds backends from config builders and inspects their feature chains: which features load, in
 * what order, and how each feature's paths are derived from options and matched against request
 * paths. A proxy request that answers only getPathInfo drives the path matching.
 */
package de.dfki.delight.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.feature.BackendFeature;
import de.dfki.delight.feature.DocumentationFeature;
import de.dfki.delight.feature.Feature;
import de.dfki.delight.feature.MvnMicroRepoFeature;
import de.dfki.delight.feature.StatsFeature;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.junit.Test;

public class FeatureChainTest {

	/**
	 * The backend is created with an HK2 binder that binds a bare HttpServlet instance to
	 * HttpServlet, so that type can be injected while the feature chain is built.
	 */
	private static List<BackendFeature> featuresOf(DelightConfigBuilder builder) throws Exception {
		DelightBackend backend = new Delight(builder.build()).createBackend(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(new HttpServlet() {
					private static final long serialVersionUID = 1L;
				}).to(HttpServlet.class);
			}
		});
		return backend.getFeatureChain().getFeatures();
	}

	/**
	 * Dynamic proxy: getPathInfo returns the given path and every other method returns null, so
	 * calling a method with a primitive return type would throw NullPointerException.
	 */
	private static HttpServletRequest requestFor(String pathInfo) {
		return (HttpServletRequest) Proxy.newProxyInstance(FeatureChainTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getPathInfo".equals(method.getName()) ? pathInfo : null);
	}

	@Test
	public void presentFeaturesAreLoadedInRunlevelOrder() throws Exception {
		List<String> ids = featuresOf(DelightConfigFinder.getDefaultConfigBuilder().usePresentFeatures(true))
				.stream().map(Feature::id).collect(Collectors.toList());
		// The expected runlevel order of the four features present on the classpath.
		assertEquals(java.util.Arrays.asList("documentation", "stats", "mvn-micro-repo", "sse"), ids);
	}

	@Test
	public void registeredFeaturesAreLoadedAlone() throws Exception {
		// Registering a feature by class loads only that feature, not the others present.
		List<BackendFeature> features = featuresOf(DelightConfigFinder.getDefaultConfigBuilder().registerFeaturesByClass(StatsFeature.class));
		assertEquals(1, features.size());
		assertTrue(features.get(0) instanceof StatsFeature);
	}

	@Test
	public void pathsArePrefixesOrPatternsWithVariablesFromTheConfig() throws Exception {
		List<BackendFeature> features = featuresOf(DelightConfigFinder.getDefaultConfigBuilder()
				.registerFeaturesByClass(DocumentationFeature.class, MvnMicroRepoFeature.class)
				.setOption("mvn-micro-repo.groupId", "a.b").setOption("mvn-micro-repo.artifactId", "api")
				.setOption("mvn-micro-repo.version", "1.0"));
		// Features are read back by index in the order they were registered.
		BackendFeature documentation = features.get(0);
		BackendFeature repository = features.get(1);
		// The pattern is the groupId with dots turned into slashes, then artifactId, version and
		// ".*": a.b, api, 1.0 give /a/b/api/1.0/.*, which matches 1.0 paths but not 2.0.
		assertArrayEquals(new String[] { "/a/b/api/1.0/.*" }, repository.paths());
		assertTrue(repository.matchesPath(requestFor("/a/b/api/1.0/maven-metadata.xml")));
		assertFalse(repository.matchesPath(requestFor("/a/b/api/2.0/maven-metadata.xml")));
		BackendFeature withGroupPath = featuresOf(DelightConfigFinder.getDefaultConfigBuilder()
				.registerFeaturesByClass(MvnMicroRepoFeature.class).setOption("mvn-micro-repo.groupPath", "x/y")
				.setOption("mvn-micro-repo.artifactId", "api").setOption("mvn-micro-repo.version", "1.0")).get(0);
		// A groupPath option is used as it stands, so x/y gives /x/y/api/1.0/.*.
		assertArrayEquals(new String[] { "/x/y/api/1.0/.*" }, withGroupPath.paths());
		// Documentation answers the top-level "/_api.txt" but not the handler-level
		// "/myHandler/_api".
		assertTrue(documentation.matchesPath(requestFor("/_api.txt")));
		assertFalse(documentation.matchesPath(requestFor("/myHandler/_api")));
	}
}
