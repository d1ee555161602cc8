/*
 * Tests the Maven repository feature of the example service. A snapshot's metadata must lead to
 * its POM under the timestamped name, and the same POM must be served under the plain name. The
 * API jar must hold a client interface and the sources jar its source, and array types must become
 * source text.
 */
package de.dfki.delight.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.example.ExampleService;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MvnMicroRepoFeatureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pomAndApiJarAreServed() throws Exception {
		// Maven layout: groupId with dots as slashes, then artifactId, then version.
		String repo = ExampleService.url() + "/dfki/sds/delight/example/0.1-alpha-fluent-SNAPSHOT/";
		String metadata = IOUtils.toString(new URL(repo + "maven-metadata.xml"), "UTF-8");
		// The snapshot value in the metadata gives the versioned file name of the POM.
		Matcher value = Pattern.compile("<value>(\\S+)\\s*</value>").matcher(metadata);
		assertTrue(value.find());
		String pom = IOUtils.toString(new URL(repo + "example-" + value.group(1) + ".pom"), "UTF-8");
		assertTrue(pom.contains("<artifactId>json-over-http-delight</artifactId>"));
		assertTrue(pom.contains("<version>4.0-SNAPSHOT</version>"));
		// The plain SNAPSHOT name must serve the same POM.
		assertEquals(pom, IOUtils.toString(new URL(repo + "example-0.1-alpha-fluent-SNAPSHOT.pom"), "UTF-8"));

		File jar = folder.newFile("api.jar");
		FileUtils.copyURLToFile(new URL(repo + "example-0.1-alpha-fluent-SNAPSHOT.jar"), jar);
		// A null parent means the interface can come only from the downloaded jar, not from the
		// test class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			Class<?> api = loader.loadClass("clients.MyHandlerInterface");
			assertTrue(api.isInterface());
			// The generated interface keeps myHandler's bounceInt signature of int to int.
			assertTrue(api.getMethod("bounceInt", int.class).getReturnType() == int.class);
		}
		File sources = folder.newFile("api-sources.jar");
		FileUtils.copyURLToFile(new URL(repo + "example-0.1-alpha-fluent-SNAPSHOT-sources.jar"), sources);
		try (java.util.jar.JarFile sourceJar = new java.util.jar.JarFile(sources)) {
			assertTrue(sourceJar.getEntry("clients/MyHandlerInterface.java") != null);
		}
		assertTrue(Files.size(jar.toPath()) > 0);
	}

	@Test
	public void arrayTypesBecomeSourceText() {
		MvnMicroRepoFeature feature = new MvnMicroRepoFeature();
		// Each array dimension adds [] after the component's qualified name.
		assertEquals("int[][]", feature.getTypeString(int[][].class));
		assertEquals("java.lang.String[][]", feature.getTypeString(String[][].class));
	}
}
