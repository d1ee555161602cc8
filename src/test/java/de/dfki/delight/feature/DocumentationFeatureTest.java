/*
 * Tests the documentation pages of the example service. The help page and the API listings must
 * show each handler method as a URL with its parameter types and return type. The feature sections
 * must show configured option values, not unfilled templates.
 */
package de.dfki.delight.feature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.example.ExampleService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class DocumentationFeatureTest {

	/**
	 * Sets the Accept header the page is asked with; an error status raises an IOException.
	 */
	private static String get(String url, String accept) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Accept", accept);
		return IOUtils.toString(connection.getInputStream(), "UTF-8");
	}

	@Test
	public void helpAndApiPagesListTheHandlerMethods() throws Exception {
		String root = ExampleService.url();
		String help = get(root + "/_help", "text/html");
		assertTrue(help.contains("<h3>Handler: <em>myHandler</em></h3>"));
		// Entries take the form URL?parameter=type => return type.
		assertTrue(help.contains(root + "/myHandler/bounceInt?value2bounce=int => int"));
		String api = get(root + "/_api.txt", "*/*");
		assertTrue(api.contains(root + "/myHandler/hello?message=java.lang.String => java.lang.String\n"));
		// A method without parameters has no query part.
		assertTrue(get(root + "/_api", "text/plain").contains(root + "/dependency_injection/getAnswer => java.lang.String\n"));
	}

	@Test
	public void featureSectionsShowTheirConfiguredValues() throws Exception {
		String help = get(ExampleService.url() + "/_help.txt", "*/*");
		// An unfilled ${...} placeholder or a missing description template would show up here.
		assertFalse(help, help.contains("does not have a description template") || help.contains("${"));
		// Both values come from the options ExampleService sets, here stats.logInterval 10.
		assertTrue(help, help.contains("option `stats.logInterval`, here `10`"));
		assertTrue(help, help.contains("<groupId>dfki.sds.delight</groupId>"));
		assertTrue(help, help.contains("<artifactId>example</artifactId>"));
		assertTrue(help, help.contains("<version>0.1-alpha-fluent-SNAPSHOT</version>"));
	}
}
