/*
 * Supplies the default configuration as a builder. The builder is preset with the JSON over HTTP
 * request handler, named-parameter method analysis and invocation, JSON parameter conversion and
 * the HTTP call sender, and the strict same-origin option is off.
 */
package de.dfki.delight;

import de.dfki.delight.common.JsonParameterConversionManager;
import de.dfki.delight.common.NamedParameterHandlerMethodInvocationManager;
import de.dfki.delight.common.NamedParameterMethodAnalyzer;
import de.dfki.delight.server.JsonOverHttpServletRequestHandler;
import de.dfki.delight.transport.HttpMethodCallSender;

/**
 * The JSON over HTTP defaults, found on the class path by {@link DelightConfigFinder}.
 */
public class DefaultConfig implements ConfigProvider {

	@Override
	public DelightConfigBuilder getConfigBuilder() {
		// Each call makes a new builder, so a caller can change what it gets without changing the
		// defaults other callers see.
		return new DelightConfigBuilder()
				.setServletRequestHandlerClass(JsonOverHttpServletRequestHandler.class)
				.setHandlerMethodInvocationManagerClass(NamedParameterHandlerMethodInvocationManager.class)
				.setMethodAnalyzerClass(NamedParameterMethodAnalyzer.class)
				.setParameterConversionManagerClass(JsonParameterConversionManager.class)
				.setMethodCallSenderClass(HttpMethodCallSender.class)
				.setOption(JsonOverHttpServletRequestHandler.Option.STRICT_SAME_ORIGIN_POLICY, false);
	}
}
