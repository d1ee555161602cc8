/*
 * Contract for holding named handler objects, finding the Java method a MethodCall targets, and
 * invoking it. Only validateHandler, addHandlerInstance and the four-argument performCall are used
 * by the backend shown; the shorter performCall overloads all funnel into the full one.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightException;
import de.dfki.delight.common.InjectableValues;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.common.ValidationFinding;
import de.dfki.delight.transport.MethodCall;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface HandlerMethodInvocationManager {
  /**
   * Default reports no findings, so the backend accepts any handler unless an implementation
   * overrides this.
   */
  public default List<ValidationFinding> validateHandler(Object handlerInstance) throws DelightException {
    return Collections.emptyList();
  }

  public void addHandlerInstance(String handlerName, Object handlerInstance) throws Exception;

  public void removeHandlerInstance(String handlerName) throws Exception;

  public Set<Map.Entry<String, Object>> getRegisteredHandlerEntries();

  public Map<String, Object> getRegisteredHandlers();

  public Object getHandlerByName(String handlerName);

  public List<Method> getAvailableMethodsOfHandler(String handlerName);

  public List<Method> getAvailableMethodsOfHandler(Object handlerInstance);

  public Method findJavaMethodToCall(MethodCall methodCall) throws DelightException;

  /**
   * Equivalent to performCall(methodCall, InjectableValues.NONE, false).
   */
  public default ParameterValue performCall(MethodCall methodCall) throws Throwable {
    return performCall(methodCall, InjectableValues.NONE);
  }

  public default ParameterValue performCall(
      MethodCall methodCall, boolean skipReturnValueConversion)
      throws Throwable {
    return performCall(methodCall, InjectableValues.NONE, skipReturnValueConversion);
  }

  public default ParameterValue performCall(MethodCall methodCall, InjectableValues injectableValues)
      throws Throwable {
    return performCall(methodCall, injectableValues, false);
  }

  /**
   * Only this overload must be implemented for invocation; the defaults supply
   * InjectableValues.NONE and false for omitted arguments.
   */
  public ParameterValue performCall(
      MethodCall methodCall, InjectableValues injectableValues, boolean skipReturnValueConversion)
      throws Throwable;
}
