package de.dfki.delight;

import de.dfki.delight.client.DelightClient;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.feature.FeatureLoader;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.util.DIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The delight instance - here everything starts...
 */
public class Delight implements AutoCloseable {
	/**
	 * Package-visible so other classes in this package can log under this class.
	 */
	static final Logger LOG = LoggerFactory.getLogger(Delight.class);

	private static final String BUILD_PROPERTIES_RESOURCE = "build.properties";

	public static final String PROJECT_GROUP_ID_KEY = "project.groupId";
	public static final String PROJECT_VERSION_KEY = "project.version";

	private MethodAnalyzer methodAnalyzer;
	private ParameterConversionManager parameterConversionManager;
	private DelightConfig config;
	private ServiceLocator injector;
	private FeatureLoader featureLoader;

	public ServiceLocator getInjector() {
		return injector;
	}

	public DelightConfig getConfig() {
		return config;
	}

	public FeatureLoader getFeatureLoader() {
		return featureLoader;
	}

	/**
	 * Creates a new delight instance and loads the default configuration.
	 *
	 * @see DelightConfigFinder#getDefaultConfig()
	 */
	public Delight() throws DelightException {
		this(DelightConfigFinder.getDefaultConfig());
	}

	public static Delight fromDefault() throws DelightException {
		return new Delight();
	}

	/**
	 * Binds this instance, the config and the configured implementation classes into the service
	 * locator; the locator is created last, after the feature loader.
	 */
	public Delight(final DelightConfig cfg) {
		config = cfg;
		Binder binder = new AbstractBinder() {
			/**
			 * This method will bind the provided implementation class,
			 * if the class is not null
			 */
			private <T> void bindCls(Class<T> contract, Class<? extends T> impl) {
				if (impl != null) {
					bind(impl).to(contract);
				}
			}

			/**
			 * This method will bind the provided class instance,
			 * if the class instance is not null
			 */
			private <T> void bindInstance(Class<T> contract, T instance) {
					if (instance != null) {
						bind(instance).to(contract);
					}
			}

			// If a class is unset here, HK2 finds no service for that contract and the getters
			// below get null.
			protected void configure() {
				bindInstance(Delight.class, Delight.this);
				bindInstance(DelightConfig.class, cfg);
				bindCls(MethodAnalyzer.class, cfg.getMethodAnalyzerClass());
				bindCls(ParameterConversionManager.class, cfg.getParameterConversionManagerClass());
			}
		};

		featureLoader = new FeatureLoader(cfg);
		injector = DIUtils.createServiceLocator(this, binder);
	}

	/**
	 * Shares only the config; clients, lazily resolved services and the locator are built anew.
	 */
	protected Delight(final Delight other) {
		this(other.getConfig());
	}

	/**
	 * free all dependant object
	 */
	synchronized public void dispose() {
		// A failing client is logged and skipped so the rest are still disposed; the map is
		// emptied either way.
		for (DelightClient client : clientMap.values()) {
			try {
				client.dispose();
			} catch (Exception e) {
				LOG.warn("Could not dispose client: {}", client, e);
			}
		}
		clientMap.clear();
	}

	/**
	 * frees any allocated resource (delegate to
	 * {@link #dispose()})
	 *
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		dispose();
	}

	/**
	 * Resolved lazily once; a null result is not cached, so the locator is asked again on the next
	 * call.
	 */
	public MethodAnalyzer getMethodAnalyzer() {
		if (methodAnalyzer == null) {
			methodAnalyzer = getInjector().getService(MethodAnalyzer.class);
		}
		return methodAnalyzer;
	}

	public ParameterConversionManager getParameterConversionManager() {
		if (parameterConversionManager == null) {
			parameterConversionManager = getInjector().getService(ParameterConversionManager.class);
		}
		return parameterConversionManager;
	}

	private Map<String, DelightClient> clientMap = new HashMap<>();

	/**
	 * Returns a delight client to a given URL. Clients are cached, so the same
	 * URL always yields the same client instance.
	 *
	 * @param endpointUrl The endpoint url, to connect to
	 *
	 * @return the client instance
	 */
	synchronized public DelightClient connectingTo(String endpointUrl) {
		DelightClient c = clientMap.get(endpointUrl);
		if (c == null) {
			c = new DelightClient(this, endpointUrl);
			clientMap.put(endpointUrl, c);
		}
		return c;
	}

	public DelightBackend createBackend() throws DelightException {
		// The cast makes the varargs array hold one null element rather than being null itself.
		return createBackend((Binder)null);
	}

	public DelightBackend createBackend(Binder... modules) throws DelightException {
		return new DelightBackend(this, modules);
	}

	/**
	 * Returns empty properties when the resource is absent; on a read error the error is logged
	 * and whatever was loaded is returned.
	 */
	public static Properties readBuildProperties() {

		Properties buildProperties = new Properties();
		try(InputStream is = Delight.class.getResourceAsStream("/" + BUILD_PROPERTIES_RESOURCE)) {
			if (is != null) {
				// Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
				// assumes.
				buildProperties.load(new InputStreamReader(is, Charset.forName("utf-8")));
			}
		} catch (IOException e) {
			LOG.error("Could not read {}: ", BUILD_PROPERTIES_RESOURCE, e);
		}

		return buildProperties;
	}

}
