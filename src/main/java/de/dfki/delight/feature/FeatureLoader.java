package de.dfki.delight.feature;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.glassfish.hk2.api.ServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Loads features through the Service Provider Interface or from the configuration.
 * </p>
 */
public class FeatureLoader {
	private static final Logger LOG = LoggerFactory.getLogger(FeatureLoader.class);
	private final DelightConfig config;
	
	/**
	 * creates a new FeatureLoader for
 specified {@link DelightConfig configuration}.
	 * @param cfg configuration to use
	 */
	public FeatureLoader(final DelightConfig cfg) {
		this.config = cfg;
	}
	
	/**
	 * @return the configuration that is used by this loader
	 */
	public DelightConfig getConfig() {
		return this.config;
	}
	
	/**
	 * Creates instances of the loaded features and stores them in this feature chain.
	 * @param injector injector to get instances from
	 * @param type type of features to load for the feature chain
	 * @param featureChain a list of features
	 * @throws DelightException in case of loading/instantiation/injection error
	 */
	public <T extends Feature> void populateFeatureChain(final ServiceLocator injector,
														final Feature.Type type,
														final DefaultFeatureChain<T> featureChain) throws DelightException {
		final List<T> features = loadSpecializedFeatures(injector, type);
		
		for (final T feature : features) {
			if (feature == null) {
				// The first null element ends the method without calling setFeatures, so the chain
				// keeps its previous features.
				return;
			}
			try {
				// Members are injected again here because injector.createAndInitialize already injected
				// the specialized instances.
				injector.inject(feature);
			} catch (Throwable e) {
				throw new DelightException("Error injecting members for feature " + feature.getClass(), e);
			}
		}
		
		featureChain.setFeatures(features);
	}
	
	protected <T extends Feature> List<T> loadSpecializedFeatures(final ServiceLocator injector, final Feature.Type type) throws DelightException {
		final List<T> specializedFeatures = new LinkedList<>();
		final List<Feature> features = loadFeatures(injector);
		
		for (final Feature f : features) {
			final Class<? extends  Feature> specializedFeatureClass = getSpecializedFeatureClass(f, type);
			if (specializedFeatureClass == null) {
				// the feature has no part of this type
				continue;
			}
			
			// The instance is created before the descriptor check, so any side effects of
			// construction happen even for a feature that is rejected.
			final T specializedFeature = (T)injector.createAndInitialize(specializedFeatureClass);
			
			// The descriptor is checked on the loaded feature, not on the specialized instance.
			if (f.descriptor() == null) {
				throw new DelightException("FeatureDesciptor annotation missing for "+ f.getClass());
			}
			
			specializedFeatures.add(specializedFeature);
		}
		
		return specializedFeatures;
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends Feature> Class<T> getSpecializedFeatureClass(final Feature feature, final Feature.Type type) {
		switch (type) {
			case CLIENT:
				return (Class<T>) feature.forClient();
			case BACKEND:
				return (Class<T>) feature.forBackend();
			default:
				// This is reachable only if a new Type constant is added without a matching case.
				throw new IllegalArgumentException("No specialization for " + type + " available");
		}
	}
	
	protected List<Feature> loadFeatures(final ServiceLocator injector) throws DelightException{
		final List<Feature> features = new ArrayList<>();
		
		if (getConfig().usePresentFeatures()) {
			// The feature implementations listed under META-INF/services for Feature are
			// discovered on the context class path.
			final ServiceLoader<Feature> featureLoader = ServiceLoader.load(Feature.class);
			
			final Iterator<Feature> featureIterator = featureLoader.iterator();
			try {
				while (featureIterator.hasNext()) {
					final Feature f = featureIterator.next();
					features.add(f);
				}
			} catch (final ServiceConfigurationError e) {
				LOG.error("Error loading features: ", e);
			}
		} else {
			/* Use registered implementation classes */
			for (final Class<? extends Feature> featureClass : getConfig().getRegisteredFeaturesByClass()) {
				final Feature f = injector.createAndInitialize(featureClass);
				features.add(f);
			}
						
			/* Use registered features */
			for (final Feature feature : getConfig().getRegisteredFeatures()) {
				// Pre-built feature instances get field and method injection but no constructor
				// injection.
				injector.inject(feature);
				features.add(feature);
			}
		}
		return features;
	}
}
