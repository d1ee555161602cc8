/*
 * Counts requests per full request URL and, whenever one URL's count reaches a multiple of the log
 * interval, logs every URL's count together with the uptime since this instance was created. The
 * interval defaults to 1000 and is replaced in init from the injected configuration, so init must
 * run after injection and before requests arrive. The count map is shared by all concurrent calls
 * to applyFeature.
 */
package de.dfki.delight.feature;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.feature.BackendFeature;
import de.dfki.delight.server.feature.FeatureDescriptor;
import de.dfki.delight.util.StopWatch;
import de.dfki.delight.util.TwoValuesBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STATS feature
 */
@FeatureDescriptor(id = "stats", priority = Integer.MAX_VALUE)
public class StatsFeature implements BackendFeature {

  /**
   * option and context keys for this feature can be centralized in this interface.
   *
   */
  public static interface Option {
    public static final String LOG_INTERVAL_OPTION = "stats.logInterval";
  }

  /**
   * options that are stored (and passed around) in the context under this key
   * <Br/>
   * <strong>TODO document json for options below</strong>
   *
   */
  public static interface ContextKey {
    public static final String LOG_INTERVAL_OPTION = "LOG_INTERVAL";
    public static final String LOG_INTERVAL_VALUE_OPTION = "LOG_INTERVAL_VALUE";
  }

  private static final Logger LOG = LoggerFactory.getLogger(StatsFeature.class);

  /**
   * Keyed by the full request URL, so the same path with different hosts or ports counts
   * separately; the concurrent map lets parallel requests update it.
   */
  private final Map<String, Long> m_hsUrl2RequestsSinceStartup = new ConcurrentHashMap<>();

  private final Date m_initDate = new Date();

  private long logInterval = 1000;

  @Inject
  protected DelightConfig delightConfig;

  public DelightConfig getDelightConfig() {
    return delightConfig;
  }

  public long getLogInterval() {
    return logInterval;
  }

  @PostConstruct
  public void init() {
    LOG.info("init()");
    // A missing option keeps the default of 1000; a non-numeric value makes parseLong throw
    // NumberFormatException and init fail.
    String logIntervalAsString = getDelightConfig().getOption(Option.LOG_INTERVAL_OPTION);
    if (logIntervalAsString != null) {
      logInterval = Long.parseLong(logIntervalAsString);
    }
    LOG.info("Logging access stats every {} requests", getLogInterval());
  }

  @Override
  public ContextualizedDocumentation.Context createDocumentationContext(
      ContextualizedDocumentation.Context globalContext) {
    // Exposes the option's name and its raw configured value, which is null when unset even though
    // the default is then used.
    return new ContextualizedDocumentation.Context().put(ContextKey.LOG_INTERVAL_OPTION, Option.LOG_INTERVAL_OPTION).put(
        ContextKey.LOG_INTERVAL_VALUE_OPTION, getDelightConfig().getOption(Option.LOG_INTERVAL_OPTION));
  }

  @Override
  public boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // merge atomically inserts 1 for a new URL or adds 1 to the existing count, returning the new
    // total.
    Long lRequestsSinceStartup = m_hsUrl2RequestsSinceStartup.merge(request.getRequestURL().toString(), 1L, Long::sum);
    // Fires per URL, not per total request. With an interval of 1000, a URL's 1000th and 2000th
    // hits each trigger a log line.
    if (lRequestsSinceStartup % getLogInterval() == 0) {

      ArrayList<TwoValuesBox<Long, String>> alRequestCount2Request = new ArrayList<>();
      // The snapshot may include increments made by other threads while it is being copied.
      for (Map.Entry<String, Long> request2Count : m_hsUrl2RequestsSinceStartup.entrySet()) {
        alRequestCount2Request.add(new TwoValuesBox<Long, String>(request2Count.getValue(), request2Count.getKey()));
      }
      // Sorts descending by the boxes' natural order, with the count first and the URL second.
      Collections.sort(alRequestCount2Request, Collections.reverseOrder());

      StringBuilder strbInfo = new StringBuilder();
      for (TwoValuesBox<Long, String> count2Request : alRequestCount2Request) {
        strbInfo.append(count2Request.getFirst()).append(": ").append(count2Request.getSecond()).append('\n');
      }
      LOG.info("requests since startup (uptime {}): {}",
          StopWatch.formatTimeDistance(System.currentTimeMillis() - m_initDate.getTime()), strbInfo);
    }
    // Returning false, whatever was counted or logged.
    return false;
  }

  @Override
  public String toString() {
    return "Feature " + id();
  }
}
