/*
 * Starts one embedded server for the whole class, on a free port under "/example" with handlers
 * "bla" and "streams", and also sends requests to the example service at its own URL. Each test
 * makes a plain GET through a helper that returns status, content type and body. The tests check
 * routing, text versus JSON results, stream results that are closed after sending, matching query
 * parameters by name with an injected request, 404 answers, and 500 answers that hide the error
 * and keep a password out of the log.
 */
package de.dfki.delight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.example.ExampleService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plain HTTP calls against embedded servers.
 */
public class DelightServerTest {

	/**
	 * Started once before all tests and stopped after them, so every test shares its port.
	 */
	private static DelightServer blaServer;

	public interface Streams {
		InputStream bytes();
	}

	public static class StreamsImpl implements Streams {
		/**
		 * Volatile because close() runs on the server's request thread while the test thread reads
		 * the flag.
		 */
		static volatile boolean closed;

		@Override
		public InputStream bytes() {
			// The overridden close records that the server closed the returned stream after
			// sending it.
			return new ByteArrayInputStream(new byte[] { 'o', 'k' }) {
				@Override
				public void close() {
					closed = true;
				}
			};
		}
	}

	@BeforeClass
	public static void startBlaServer() throws Exception {
		// Port 0 lets the system pick a free port; getPort() reports the real port after start().
		blaServer = new DelightServer().port(0).path("/example")
				.handlers(backend -> {
					backend.addHandlerByClass("bla", BlaImpl.class);
					backend.addHandlerByClass("streams", StreamsImpl.class);
				});
		blaServer.start();
	}

	@AfterClass
	public static void stopBlaServer() throws Exception {
		blaServer.stop();
	}

	/** Status, content type and body of a GET. */
	static String[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status = connection.getResponseCode();
		// For status 400 and above, HttpURLConnection throws from getInputStream, so the error
		// stream is read instead; when that is null the body is "". Index 0 holds the status, 1
		// the content type and 2 the body.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String[] { String.valueOf(status), connection.getContentType(),
				body == null ? "" : IOUtils.toString(body, StandardCharsets.UTF_8) };
	}

	@Test
	public void blaAnswersOnAFreePort() throws Exception {
		assertTrue(blaServer.getPort() > 0);
		// URL layout is path, handler name, method name, then query parameters.
		String[] answer = get("http://localhost:" + blaServer.getPort() + "/example/bla/do_bla?msg=hi");
		assertEquals("200", answer[0]);
		assertEquals("bla: hi", answer[2]);
	}

	@Test
	public void resultsAreTextOrJson() throws Exception {
		String base = ExampleService.url() + "/myHandler/";
		String[] primitive = get(base + "bounceInt?value2bounce=41");
		assertEquals("41", primitive[2]);
		assertTrue(primitive[1].startsWith("text/plain"));
		// The query value is URL-encoded JSON, {"number":5,"string":"x"}, and the same object
		// comes back as JSON.
		String[] bean = get(base + "bounce?value2bounce=%7B%22number%22:5,%22string%22:%22x%22%7D");
		assertEquals("{\"number\":5,\"string\":\"x\"}", bean[2]);
		assertTrue(bean[1].startsWith("application/json"));
		assertEquals("[\"a\",\"b\"]", get(base + "bounceStringList?value2bounce=%5B%22a%22,%22b%22%5D")[2]);
	}

	@Test
	public void streamResultsAreSentAsBytesAndClosed() throws Exception {
		String[] answer = get("http://localhost:" + blaServer.getPort() + "/example/streams/bytes");
		assertTrue(answer[1].startsWith("application/octet-stream"));
		assertEquals("ok", answer[2]);
		assertTrue(StreamsImpl.closed);
	}

	@Test
	public void parametersAreMatchedByNameAndRequestIsInjected() throws Exception {
		// Query parameters are matched by name, not position; the body starts with the request
		// URL, which shows that the request was injected.
		String[] answer = get(ExampleService.url() + "/myHandler/withHttpServletParam?iDummy2=2&dummy1=a");
		assertEquals("200", answer[0]);
		assertTrue(answer[2], answer[2].startsWith("request URL:" + ExampleService.CONTEXT_PATH + "/myHandler/withHttpServletParam"));
	}

	@Test
	public void missingMethodsAndHandlersAnswer404() throws Exception {
		String root = "http://localhost:" + blaServer.getPort() + "/example";
		// The bare root, an unknown handler and an unknown method on a known handler all answer
		// 404; only the unknown handler is checked for its message.
		assertEquals("404", get(root + "/")[0]);
		String[] unknown = get(root + "/nope/x");
		assertEquals("404", unknown[0]);
		assertTrue(unknown[2].contains("No handler with id"));
		assertEquals("404", get(root + "/bla/favicon.ico")[0]);
	}

	@Test
	public void failingCallsAnswer500WithTheErrorText() throws Exception {
		// Leaving out the required msg makes the call fail with the generic 500 text.
		String[] missingParameter = get("http://localhost:" + blaServer.getPort() + "/example/bla/do_bla");
		assertEquals("500", missingParameter[0]);
		// The cause stays in the log; the caller gets neither exception nor stack frames.
		assertEquals("Error handling the request, see the server log", missingParameter[2]);
		String url = ExampleService.url() + "/myHandler/checkErrorLog4HiddenPasswort?username=alice&password2hide=s3cr3t";
		// System.err is swapped for a buffer to capture what the server logs during the call, and
		// it is restored in finally even if get throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		String[] throwing;
		try {
			throwing = get(url);
		} finally {
			System.setErr(err);
		}
		assertEquals("500", throwing[0]);
		assertEquals("Error handling the request, see the server log", throwing[2]);
		assertTrue(log.toString(), log.toString().contains("This exception is to force an error log"));
		// The log names the username but not the password value.
		assertTrue(log.toString(), log.toString().contains("username = alice"));
		assertFalse(log.toString(), log.toString().contains("s3cr3t"));
	}
}
