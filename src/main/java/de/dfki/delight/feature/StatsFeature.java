/*
 * Counts incoming requests overall and per request URL, and on every logInterval-th request logs
 * the total, the uptime since construction and the per-URL counts from most to fewest. init must
 * run before applyFeature: it creates the overall counter and reads the interval from the config,
 * falling back to 1000. The interval and its option key are also passed to the documentation
 * context.
 */
package de.dfki.delight.feature;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.server.doc.ContextualizedDocumentation.Context;
import de.dfki.delight.util.StopWatch;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FeatureDescriptor(id = "stats", runlevel = 10)
public class StatsFeature implements BackendFeature {

	private final static Logger LOG = LoggerFactory.getLogger(StatsFeature.class);

	public interface Option {
		String LOG_INTERVAL = "stats.logInterval";
	}

	public interface ContextKey {
		String LOG_INTERVAL_OPTION = "LOG_INTERVAL";
		String LOG_INTERVAL_VALUE_OPTION = "LOG_INTERVAL_VALUE";
	}

	private static int DEFAULT_LOG_INTERVAL = 1000;

	/**
	 * Keys come from getRequestURL, so requests that differ only in their query string share one
	 * count; merge with Long::sum adds atomically per key.
	 */
	private final ConcurrentHashMap<String, Long> requestCountPerUrl;
	private final Date initTimestamp;
	private long logInterval = DEFAULT_LOG_INTERVAL;
	private AtomicLong overallRequestCounter;

	@Inject
	protected DelightConfig delightConfig;

	public DelightConfig getDelightConfig() {
		return delightConfig;
	}

	public long getLogInterval() {
		return logInterval;
	}

	public AtomicLong getOverallRequestCounter() {
		return overallRequestCounter;
	}

	public StatsFeature() {
		super();
		this.requestCountPerUrl = new ConcurrentHashMap<>();
		this.initTimestamp = new Date();
		this.logInterval = DEFAULT_LOG_INTERVAL;
	}

	@PostConstruct
	@Override
	public void init() {
		LOG.info("init()");
		int interval = getDelightConfig().getOption(Option.LOG_INTERVAL, () -> DEFAULT_LOG_INTERVAL); 
		logInterval = interval; 
		// The counter is created here, not in the constructor, so it stays null until init has
		// run.
		overallRequestCounter = new AtomicLong(0L);
		LOG.info("Logging access stats every {} requests", getLogInterval());
	}

	@Override
	public Context createDocumentationContext(Context globalContext) {
		return new Context()
				.put(ContextKey.LOG_INTERVAL_OPTION, Option.LOG_INTERVAL)
				.put(ContextKey.LOG_INTERVAL_VALUE_OPTION, String.valueOf(getLogInterval()));
	}

	@Override
	public boolean applyFeature(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// log overall and per-url #request stats
		requestCountPerUrl.merge(request.getRequestURL().toString(), 1L, Long::sum);
		// Each caller gets a distinct value from incrementAndGet, so under concurrency exactly one
		// request triggers the log for each multiple of the interval.
		long counter = overallRequestCounter.incrementAndGet();
		// With an interval of 1000, the log is written at the 1000th, 2000th and later multiples.
		if ((counter % getLogInterval()) == 0) {
			String countsPerUrlAsText = requestCountPerUrl.entrySet()
				.stream()
				.sorted((entry1, entry2) -> {
					// Negating the comparison sorts the highest counts first.
					return -entry1.getValue().compareTo(entry2.getValue());
				})
				.map(entry -> entry.getValue() + ": " + entry.getKey())
				.collect(Collectors.joining("\n"));

			LOG.info("{} requests since startup (uptime {}): \n{}", counter,
					StopWatch.formatTimeDistance(System.currentTimeMillis() - initTimestamp.getTime()),
					countsPerUrlAsText);
		}
		return false;
	}

	@Override
	public String toString() {
		return this.asString();
	}
}
