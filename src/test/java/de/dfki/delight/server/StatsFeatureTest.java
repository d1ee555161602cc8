/*
 * Runs a server whose only feature is StatsFeature, with a log interval of 2, makes three
 * requests, and reads the settings and the request counter from the backend captured in the
 * handlers callback.
 */
package de.dfki.delight.server;

import static org.junit.Assert.assertEquals;

import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.feature.StatsFeature;

import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class StatsFeatureTest {

	@Test
	public void requestsAreCounted() throws Exception {
		// One-element array so the lambda can hand the backend out while the local variable stays
		// effectively final.
		DelightBackend[] backends = new DelightBackend[1];
		DelightServer server = new DelightServer(DelightConfigFinder.getDefaultConfigBuilder()
				.registerFeaturesByClass(StatsFeature.class).setOption(StatsFeature.Option.LOG_INTERVAL, 2).build())
				.port(0).handlers(backend -> {
					backend.addHandlerByClass("bla", BlaImpl.class);
					backends[0] = backend;
				});
		server.start();
		try {
			for (int i = 0; i < 3; i++) {
				assertEquals("bla: " + i, IOUtils.toString(new URL("http://localhost:" + server.getPort() + "/bla/do_bla?msg=" + i), "UTF-8"));
			}
			// Index 0 is StatsFeature because it is the only registered feature.
			StatsFeature stats = (StatsFeature) backends[0].getFeatureChain().getFeatures().get(0);
			assertEquals(2, stats.getLogInterval());
			// Each of the three GETs is counted once.
			assertEquals(3, stats.getOverallRequestCounter().get());
		} finally {
			server.stop();
		}
	}
}
