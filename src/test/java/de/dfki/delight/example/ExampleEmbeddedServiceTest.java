package de.dfki.delight.example;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;

import org.junit.BeforeClass;

/**
 * Runs the tests of ExampleServiceTestBase with a Java client against the example service.
 */
public class ExampleEmbeddedServiceTest extends ExampleServiceTestBase {

	@BeforeClass
	public static void connect() throws Exception {
		// api and contextPath are static fields of the base class and must be set before its tests
		// run.
		api = new Delight(DelightConfigFinder.getDefaultConfig()).connectingTo(ExampleService.url())
				.usingApi("myHandler", ExampleServiceInterface.class);
		contextPath = ExampleService.CONTEXT_PATH;
	}
}
