package de.dfki.delight;

import de.dfki.delight.server.util.ClassLoaderUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the single DefaultConfig class on the class path and asks it for a builder.
 */
public class DelightConfigFinder {

    private static Logger LOG = LoggerFactory.getLogger(DelightConfigFinder.class);

    public static final String DEFAULT_CONFIG_CLASSNAME = "de.dfki.delight.DefaultConfig";
    public static final String DEFAULT_CONFIG_RESOURCE = "de/dfki/delight/DefaultConfig.class";

    /**
     * Fails with DelightException when no builder can be found.
     */
    public static DelightConfig getDefaultConfig() throws DelightException {
        return getDefaultConfigBuilder().build();
    }

    /**
     * Throws DelightException when the class cannot be found, loaded or constructed.
     */
    public static DelightConfigBuilder getDefaultConfigBuilder() throws DelightException {

        DelightConfigBuilder defaultConfigBuilder = null;

        Class<? extends ConfigProvider> defaultConfigProviderClass = null;

        String defaultLocation = null;
        ClassLoader classLoader = ClassLoaderUtil.getContextClassLoader();
        try {
            List<String> cfgLocations = new LinkedList<>();
            // Counts copies of the class file on the class path to demand exactly one.
            Enumeration<URL> resources = classLoader.getResources(DEFAULT_CONFIG_RESOURCE);
            if (!resources.hasMoreElements()) {
                // An absent class fails hard, as do the load errors below.
                throw new DelightException("No default configs in path. " + DEFAULT_CONFIG_CLASSNAME);
            } else {
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    defaultLocation = url.toExternalForm();
                    cfgLocations.add(defaultLocation);
                }
                if (cfgLocations.size() > 1) {
                    // More than one copy would make the loaded class depend on class path order,
                    // so it is refused.
                    throw new DelightException("Multiple default configs in path. Locations found: " + cfgLocations);
                }
                // Unchecked cast; a class that is not a ConfigProvider fails only when the
                // instance is used. The class is loaded by the loader that found the resource.
                defaultConfigProviderClass = (Class<? extends ConfigProvider>) Class.forName(DEFAULT_CONFIG_CLASSNAME, true, classLoader);
            }

        } catch (IOException | ClassNotFoundException e) {
            throw new DelightException("Error searching for default config: " + DEFAULT_CONFIG_CLASSNAME, e);
        }

        ConfigProvider configProvider = null;

        try {
            configProvider = defaultConfigProviderClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new DelightException("Error creating default config provider (" + defaultLocation + ")", e);
        }

        if (configProvider != null) {
            defaultConfigBuilder = configProvider.getConfigBuilder();
        }

        return defaultConfigBuilder;
    }

}
