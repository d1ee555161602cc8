/*
 * Declares a sender that delivers a named method call with argument values and returns one result
 * value.
 */
package de.dfki.delight.transport;

import de.dfki.delight.common.ParameterValue;

import java.util.List;

public interface MethodCallSender {

	String getHandlerName();
	String getUrl();

	ParameterValue sendMethodCall(String methodName, List<ParameterValue> args) throws Throwable;
}
