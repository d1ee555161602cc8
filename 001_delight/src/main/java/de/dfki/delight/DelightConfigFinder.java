/*
 * Locates and instantiates the single DefaultConfig class on the thread context classpath and
 * returns the config builder its ConfigProvider produces. The resource lookup and the class load
 * share one loader, and every failure is reported as DelightException.
 */
package de.dfki.delight;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelightConfigFinder {
	static Logger LOG = LoggerFactory.getLogger(DelightConfigFinder.class);

	public final static String DEFAULT_CONFIG_CLASSNAME = "de.dfki.delight.DefaultConfig";
	public final static String DEFAULT_CONFIG_RESOURCE = "de/dfki/delight/DefaultConfig.class";

	/**
	 * Returns the same builder, typed as DelightConfig, which the builder implements.
	 */
	public static DelightConfig getDefaultConfig() throws DelightException {
		return getDefaultConfigBuilder();
	}

	/**
	 * Throws DelightException when the class is not found, cannot be instantiated or the
	 * resource lookup fails with an IOException.
	 */
	public static DelightConfigBuilder getDefaultConfigBuilder()
			throws DelightException {
		DelightConfigBuilder defaultConfig = null;
		Class<? extends ConfigProvider> defaultConfigProviderClass = null;
		String defaultLocation = null;

		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		try {
			Enumeration<URL> resources = classLoader
					.getResources(DEFAULT_CONFIG_RESOURCE);
			// Zero copies of the class resource is an error and one is loaded; a second entry left
			// in the enumeration is rejected, but only after the first class has been loaded and
			// initialized.
			if (!resources.hasMoreElements()) {
				throw new DelightException(
						"No default configs in path. "
								+ DEFAULT_CONFIG_CLASSNAME);
			}
			if (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				defaultLocation = url.toExternalForm();

				// Loads by name through the context loader used for the resource search.
				defaultConfigProviderClass = (Class<? extends ConfigProvider>) Class
						.forName(DEFAULT_CONFIG_CLASSNAME, true, classLoader);
			}

			if (resources.hasMoreElements()) {
				throw new DelightException(
						"Multiple default configs in path");
			}
		} catch (IOException e) {
			throw new DelightException("Error searching for default config: " + DEFAULT_CONFIG_CLASSNAME, e);
		} catch (ClassNotFoundException e) {
			throw new DelightException("Error searching for default config: " + DEFAULT_CONFIG_CLASSNAME, e);
		}

		ConfigProvider configProvider = null;
		try {
			// Needs a public no-argument constructor; any exception from lookup or construction is
			// wrapped together with the resource location found above.
			configProvider = defaultConfigProviderClass.getConstructor()
					.newInstance();
		} catch (Exception e) {
			throw new DelightException("Error creating default config provider ("
					+ defaultLocation + ")", e);
		}

		if (configProvider != null) {
			// newInstance never returns null, so this always runs, and the result is whatever the
			// provider returns.
			defaultConfig = configProvider.getConfigBuilder();
		}

		return defaultConfig;
	}

}
