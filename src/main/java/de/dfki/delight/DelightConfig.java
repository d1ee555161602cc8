package de.dfki.delight;

import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.feature.Feature;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.RequestHandler;
import de.dfki.delight.transport.MethodCallSender;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Interface for delight configs
 */
public interface DelightConfig {

	/**
	 * config option for provision of method call sender transport by class
	 */
	String METHOD_CALL_SENDER_CLASS = "methodCallSenderClass";

	/**
	 * config option for provision of method call sender transport
	 */
	String METHOD_CALL_SENDER = "methodCallSender";

	/**
	 * Returns a settable configuration builder prefilled with this config
	 *
	 * @return a settable config builder
	 */
	DelightConfigBuilder toBuilder();

	/**
	 * All config options
	 *
	 * @return the map with all the config options
	 */
	Map<String, Object> getOptions();

	/**
	 * Returns the option value for the given key
	 *
	 * @param key the key of the config
	 *
	 * @return the value for the option or null
	 */
	<T> T getOption(String key);

	/**
	 * Returns the option value or {@code defaultValue}
	 * if no value available
	 *
	 * @param key          the key of the config
	 * @param defaultValue the default value
	 *
	 * @return the value for the option
	 */
	<T> T getOption(String key, T defaultValue);

	/**
	 * Returns the option value or the value of {@code defaultValueProvider}
	 * if no value available
	 *
	 * @param key                  the key of the config
	 * @param defaultValueProvider the provider of the default value
	 *
	 * @return the value for the option
	 */
	<T> T getOption(String key, Supplier<T> defaultValueProvider);

	/**
	 * A key mapped to null counts as absent, the same as a missing key.
	 */
	boolean hasOption(String key);

	/**
	 * Returns the invocation handler class to create API proxies
	 * from
	 *
	 * @return the API invocation handler class or null
	 */
	Class<? extends InvocationHandler> getApiInvocationHandlerClass();

	/**
	 * Returns the method call sender transport class
	 *
	 * @return the method call sender class
	 */
	Class<? extends MethodCallSender> getMethodCallSenderClass();

	/**
	 * Returns a factory to produce method call sender transport providers
	 *
	 * @return the sender provider
	 */
	Supplier<? extends MethodCallSender> getMethodCallSenderProvider();

	/**
	 * Returns the parameter conversion manager class
	 *
	 * @return the parameter conversion manager class
	 */
	Class<? extends ParameterConversionManager> getParameterConversionManagerClass();

	/**
	 * Returns the method analyzer class
	 *
	 * @return the method analyzer class
	 */
	Class<? extends MethodAnalyzer> getMethodAnalyzerClass();

	/**
	 * Returns the handler method invocation manager class
	 *
	 * @return the handler method invocation manager class
	 */
	Class<? extends HandlerMethodInvocationManager> getHandlerMethodInvocationManagerClass();

	/**
	 * Returns the handler method invocation manager instance
	 *
	 * @return the handler method invocation manager
	 */
	HandlerMethodInvocationManager getHandlerMethodInvocationManager();

	/**
	 * Returns the servlet request handler class
	 *
	 * @return the servlet request handler class
	 */
	Class<? extends RequestHandler> getServletRequestHandlerClass();

	/**
	 * indicates if debug mode is active
	 *
	 * @return true, if the debug mode is active
	 */
	boolean isDebug();

	/**
	 * Indicates whether configuration problems are ignored
	 *
	 * @return <code>true</code> indicates to ignore configuration problems
	 */
	boolean isIgnoreConfigurationProblems();

	/**
	 * Indicator if present feature classes should be used
	 *
	 * @return use present feature classes
	 */
	boolean usePresentFeatures();

	/**
	 * Returns all feature classes, set by
	 * {@link DelightConfigBuilder#registerFeaturesByClass(List)}
	 *
	 * @return list of feature classes to register
	 */
	List<Class<? extends Feature>> getRegisteredFeaturesByClass();

	/**
	 * Returns all feature instances, set by
	 * {@link DelightConfigBuilder#registerFeatures(List)}
	 *
	 * @return list of features instances to register
	 */
	List<Feature> getRegisteredFeatures();

}
