/*
 * Collects settings into one mutable ConfigImpl held in mConfig, which each setter edits in place
 * and returns the builder for chaining. build() hands that object out as the DelightConfig and
 * swaps in a new ConfigImpl, so later setter calls never reach a config already returned. A
 * builder starts either from setCoreDefaults() or from a copy of an existing config, and
 * ConfigImpl.toBuilder() goes back the other way. Registering features by class or by instance
 * also switches off the use of present features.
 */
package de.dfki.delight;

import de.dfki.delight.client.ApiInvocationHandler;
import de.dfki.delight.common.CoreMethodAnalyzer;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.PassThroughParameterConverterManager;
import de.dfki.delight.feature.Feature;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.RequestHandler;
import de.dfki.delight.transport.MethodCallSender;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for fast config creation
 */
public class DelightConfigBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(DelightConfigBuilder.class);

	/**
	 * Plain holder behind every config this builder returns; the builder writes its fields
	 * directly and the getters only read them.
	 */
	private static class ConfigImpl implements DelightConfig {

		/**
		 * A HashMap after either constructor, but an empty TreeMap after setCoreDefaults(), where
		 * a null key in setOption throws NullPointerException under natural ordering.
		 */
		private Map<String, Object> options;

		private Class<? extends MethodCallSender> methodCallSenderClass;

		private Class<? extends InvocationHandler> apiInvocationHandlerClass;

		private Supplier<? extends MethodCallSender> methodCallSenderProvider;
		private Class<? extends ParameterConversionManager> parameterConversionManagerClass;
	
		private Class<? extends MethodAnalyzer> methodAnalyzerClass;
		private Class<? extends HandlerMethodInvocationManager> handlerMethodInvocationManagerClass;
		private HandlerMethodInvocationManager handlerMethodInvocationManager;
		private Class<? extends RequestHandler> servletRequestHandlerClass;
		private boolean usePresentFeatures;
		private List<Class<? extends Feature>> registeredFeatureClasses;
		private List<Feature> registeredFeatures;
		private boolean mIsDebug;
		private boolean ignoreConfigProblems;

		/**
		 * Only these fields get a value; the class fields other than the invocation handler stay
		 * null and debug stays false. The feature lists are immutable empty lists until a register
		 * call replaces them.
		 */
		protected ConfigImpl() {
			options = new HashMap<>();
			usePresentFeatures = false;
			registeredFeatureClasses = Collections.emptyList();
			registeredFeatures = Collections.emptyList();
			ignoreConfigProblems = true;
			apiInvocationHandlerClass = ApiInvocationHandler.class;
		}
	
		/**
		 * Options and both feature lists are copied into new collections, so later edits through a
		 * builder leave other's collections untouched. The provider, the handler manager instance
		 * and the feature objects are shared by reference.
		 */
		protected ConfigImpl(DelightConfig other) {

			options = new HashMap<>(other.getOptions());

			apiInvocationHandlerClass = other.getApiInvocationHandlerClass();

			methodCallSenderClass = other.getMethodCallSenderClass();
			methodCallSenderProvider = other.getMethodCallSenderProvider();
			parameterConversionManagerClass = other.getParameterConversionManagerClass();
			methodAnalyzerClass = other.getMethodAnalyzerClass();
			handlerMethodInvocationManagerClass = other.getHandlerMethodInvocationManagerClass();
			handlerMethodInvocationManager = other.getHandlerMethodInvocationManager();
			servletRequestHandlerClass = other.getServletRequestHandlerClass();
			usePresentFeatures = other.usePresentFeatures();
			registeredFeatureClasses = new ArrayList<>(other.getRegisteredFeaturesByClass());
			registeredFeatures = new ArrayList<>(other.getRegisteredFeatures());
			mIsDebug = other.isDebug();
			ignoreConfigProblems = other.isIgnoreConfigurationProblems();

		}

		@Override
		public Supplier<? extends MethodCallSender> getMethodCallSenderProvider() {
			return methodCallSenderProvider;
		}

		@Override
		public Class<? extends MethodCallSender> getMethodCallSenderClass() {
			return methodCallSenderClass;
		}

		@Override
		public Class<? extends InvocationHandler> getApiInvocationHandlerClass() {
			return apiInvocationHandlerClass;
		}

		@Override
		public Class<? extends ParameterConversionManager> getParameterConversionManagerClass() {
			return parameterConversionManagerClass;
		}

		@Override
		public Class<? extends MethodAnalyzer> getMethodAnalyzerClass() {
			return methodAnalyzerClass;
		}

		@Override
		public Class<? extends HandlerMethodInvocationManager> getHandlerMethodInvocationManagerClass() {
			return handlerMethodInvocationManagerClass;
		}

		@Override
		public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
			return handlerMethodInvocationManager;
		}

		@Override
		public Class<? extends RequestHandler> getServletRequestHandlerClass() {
			return servletRequestHandlerClass;
		}

		@Override
		public boolean isDebug() {
			return mIsDebug;
		}

		@Override
		public boolean isIgnoreConfigurationProblems() {
			return ignoreConfigProblems;
		}

		@Override
		public Map<String, Object> getOptions() {
			return options;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getOption(String key) {
			// Unchecked cast: asking for the wrong T surfaces as a ClassCastException at the
			// caller's assignment, not here.
			return (T) options.get(key);
		}

		@Override
		public <T> T getOption(String key, T defaultValue) {
			// A key mapped to null and a missing key both fall back, so getOption("k", 5) yields 5
			// in either case.
			T val = getOption(key);
			if (val == null) {
				val = defaultValue;
			}
			return val;
		}

		@Override
		public <T> T getOption(String key, Supplier<T> defaultValueProvider) {
			T val = getOption(key);
			if (val == null) {
				// The supplier runs only when the value is missing, and again on every such call,
				// because its result is not stored.
				val = defaultValueProvider.get();
			}
			return val;
		}

		@Override
		public boolean hasOption(String key) {
			// A key explicitly set to null counts as absent.
			return getOption(key) != null;
		}

		@Override
		public boolean usePresentFeatures() {
			return usePresentFeatures;
		}
	
		@Override
		public List<Class<? extends Feature>> getRegisteredFeaturesByClass() {
			return registeredFeatureClasses;
		}

		@Override
		public List<Feature> getRegisteredFeatures() {
			return registeredFeatures;
		}

		@Override
		public DelightConfigBuilder toBuilder() {
			// The new builder holds a copy of this config, so its setters and its build() leave
			// this instance unchanged apart from the shared references.
			return new DelightConfigBuilder(this);

		}

		@Override
		public String toString() {
			return String.format(
					"DelightConfig [getSenderProvider()=%s, getMethodCallSenderClass()=%s, getParameterConversionManagerClass()=%s, getMethodAnalyzerClass()=%s, getHandlerMethodInvocationManagerClass()=%s, getHandlerMethodInvocationManager()=%s, getServletRequestHandlerClass()=%s, isDebug()=%s, options=%s]", getMethodCallSenderProvider(),
					getMethodCallSenderClass(), getParameterConversionManagerClass(), getMethodAnalyzerClass(),
					getHandlerMethodInvocationManagerClass(), getHandlerMethodInvocationManager(),
					getServletRequestHandlerClass(), Boolean.valueOf(isDebug()), getOptions());
		}

	}

	/**
	 * The config under construction; build() gives it away and replaces it.
	 */
	private ConfigImpl mConfig = new ConfigImpl();

	/**
	 * Replaces the options map with an empty one, dropping options set before: setOption("a",
	 * 1).setCoreDefaults() leaves no "a". Fields not named here keep their current values.
	 */
	public DelightConfigBuilder setCoreDefaults() {

		mConfig.options = new TreeMap<>();

		mConfig.parameterConversionManagerClass = PassThroughParameterConverterManager.class;
		mConfig.methodAnalyzerClass = CoreMethodAnalyzer.class;

		mConfig.ignoreConfigProblems = true;
		mConfig.mIsDebug = false;
		return this;
	}

	public DelightConfigBuilder() {
		// Applies the core defaults on top of the ConfigImpl no-argument defaults.
		setCoreDefaults();
	}

	public DelightConfigBuilder(DelightConfig cfg) {
		// Starts from a copy, so nothing done through this builder changes cfg.
		mConfig = new ConfigImpl(cfg);
	}

	/**
	 * Builds the actual config with the given settings. To create another config
	 * created settings will cleared after build was called!
	 *
	 * @return the config built and reset this builder
	 */
	public DelightConfig build() {
		// The next config comes from the ConfigImpl no-argument constructor, not from
		// setCoreDefaults(), so a reused builder starts from those field defaults.
		LOG.debug("Creating delight config: {}", mConfig);
		DelightConfig cfg = mConfig;
		mConfig = new ConfigImpl();
		return cfg;
	}

	public DelightConfigBuilder setApiInvocationHandlerClass(Class<? extends InvocationHandler> invocationHandlerClass) {
		mConfig.apiInvocationHandlerClass = invocationHandlerClass;
		return this;
	}

	/**
	 * Sets a method call sender transport provider
	 *
	 * @param transport the sender transport provider
	 * @return this
	 */
	public DelightConfigBuilder setMethodCallSenderProvider(Supplier<? extends MethodCallSender> transport) {
		mConfig.methodCallSenderProvider = transport;
		return this;
	}

	/**
	 * Sets the method call sender transport class to the config
	 *
	 * @param methodCallSenderClass the method call sender transport class to set
	 * @return this
	 */
	public DelightConfigBuilder setMethodCallSenderClass(Class<? extends MethodCallSender> methodCallSenderClass) {
		mConfig.methodCallSenderClass = methodCallSenderClass;
		return this;
	}

	public DelightConfigBuilder setParameterConversionManagerClass(Class<? extends ParameterConversionManager> parameterConversionManagerClass) {
		mConfig.parameterConversionManagerClass = parameterConversionManagerClass;
		return this;
	}

	public DelightConfigBuilder setMethodAnalyzerClass(Class<? extends MethodAnalyzer> methodAnalyzerClass) {
		mConfig.methodAnalyzerClass = methodAnalyzerClass;
		return this;
	}

	public DelightConfigBuilder setHandlerMethodInvocationManagerClass(Class<? extends HandlerMethodInvocationManager> handlerMethodInvocationManagerClass) {
		mConfig.handlerMethodInvocationManagerClass = handlerMethodInvocationManagerClass;
		return this;
	}

	public DelightConfigBuilder setHandlerMethodInvocationManager(HandlerMethodInvocationManager handlerMethodInvocationManager) {
		mConfig.handlerMethodInvocationManager = handlerMethodInvocationManager;
		return this;
	}

	public DelightConfigBuilder setServletRequestHandlerClass(Class<? extends RequestHandler> servletRequestHandlerClass) {
		mConfig.servletRequestHandlerClass = servletRequestHandlerClass;
		return this;
	}

	public DelightConfigBuilder setIsDebug(boolean isDebug) {
		mConfig.mIsDebug = isDebug;
		return this;
	}

	public <T> DelightConfigBuilder setOption(String key, T value) {
		// put returns the previous value, which drives the warning. For example, setOption("x", 1)
		// followed by setOption("x", 2) logs "option x (1) overwritten with 2", while setting 1
		// twice, or overwriting a null, stays silent.
		Object existing = mConfig.options.put(key, value);
		if (existing != null && !existing.equals(value)) {
			LOG.warn("option {} ({}) overwritten with {}", key, existing, value);
		}
		return this;
	}

	/**
	 * Set flag, if the delight should use present feature implementations for the
	 * default features
	 *
	 * @param use flag to use present features
	 * @return this
	 */
	public DelightConfigBuilder usePresentFeatures(boolean use) {
		mConfig.usePresentFeatures = use;
		return this;
	}

	/**
	 * asSubclass throws ClassCastException for any class that does not implement Feature, and a
	 * null element throws NullPointerException. In both cases nothing is registered.
	 */
	public DelightConfigBuilder registerFeaturesByClass(Class<?>... featureClsList)
			throws DelightException {
		List<Class<? extends Feature>> l = new ArrayList<>(featureClsList.length);
		for (Class<?> cls : featureClsList) {
			l.add(cls.asSubclass(Feature.class));
		}
		return registerFeaturesByClass(l);
	}
	
	public DelightConfigBuilder registerFeaturesByClass(List<Class<? extends Feature>> featureList)
			throws DelightException {
		// Registration replaces the earlier class list rather than appending to it, and turns off
		// present features even for an empty list.
		usePresentFeatures(false);
		mConfig.registeredFeatureClasses = new ArrayList<>(featureList);
		return this;
	}

	public DelightConfigBuilder registerFeatures(Feature... featureList)
			throws DelightException {
		// Arrays.asList is only a view over the varargs array; the list overload copies it, so
		// later changes to the array are not seen.
		registerFeatures(Arrays.asList(featureList));
		return this;
	}

	public DelightConfigBuilder registerFeatures(List<Feature> featureList) throws DelightException {
		usePresentFeatures(false);
		// Instance registration is kept separate from class registration, so both lists can be set
		// on the same config.
		mConfig.registeredFeatures = new ArrayList<>(featureList);
		return this;
	}

	/**
	 * Only sets the flag; nothing in this builder reads it.
	 */
	public DelightConfigBuilder ignoreConfigProblems(boolean ignore) {
		mConfig.ignoreConfigProblems = ignore;
		return this;
	}

}
