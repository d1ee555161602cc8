/*
 * Holds handler objects in a name-keyed registry, reports which public methods of a handler are
 * callable, and carries out calls on them. performCall looks up the handler, resolves the Java
 * method through findJavaMethodToCall, has the injected MethodAnalyzer describe its signature,
 * converts the transport parameters with the injected ParameterConversionManager, invokes the
 * method reflectively and converts the result back. Both collaborators arrive by setter injection
 * and must be set before performCall runs.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightException;
import de.dfki.delight.common.InjectableValues;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.server.util.ReflectionUtils;
import de.dfki.delight.transport.MethodCall;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandlerMethodInvocationManager implements HandlerMethodInvocationManager
{
  private static final Logger LOG = LoggerFactory.getLogger(AbstractHandlerMethodInvocationManager.class);

  private MethodAnalyzer methodAnalyzer;
  private ParameterConversionManager parameterConversionManager;

  private Map<String, Object> registeredHandlers;

  {
    // A TreeMap keeps names sorted; with natural ordering it throws NullPointerException on a null
    // name in put, get or remove.
    registeredHandlers = new TreeMap<String, Object>();
  }

  /**
   * Setter injection; if this stays unset, performCall fails with a NullPointerException when it
   * analyzes the method.
   */
  @Inject
  public void setMethodAnalyzer(MethodAnalyzer methodAnalyzer)
  {
    this.methodAnalyzer = methodAnalyzer;
  }

  public MethodAnalyzer getMethodAnalyzer()
  {
    return methodAnalyzer;
  }

  @Inject
  public void setParameterConversionManager(ParameterConversionManager parameterConversionManager)
  {
    this.parameterConversionManager = parameterConversionManager;
  }

  public ParameterConversionManager getParameterConversionManager()
  {
    return parameterConversionManager;
  }

  /**
   * Returns the live entry view, so removing an entry through it also removes it from the
   * registry.
   */
  public Set<Map.Entry<String, Object>> getRegisteredHandlerEntries()
  {
    return registeredHandlers.entrySet();
  }

  public Object getHandlerByName(String handlerName)
  {
    return getRegisteredHandlers().get(handlerName);
  }

  /**
   * The map itself is returned, so callers can change the registry without going through
   * addHandlerInstance.
   */
  public Map<String, Object> getRegisteredHandlers()
  {
    return registeredHandlers;
  }

  /**
   * An unknown name yields an empty list instead of the exception findHandlerByName throws.
   */
  public List<Method> getAvailableMethodsOfHandler(String handlerName)
  {
    Object handler = getHandlerByName(handlerName);
    if (handler == null)
    {
      return Collections.emptyList();
    }

    return getAvailableMethodsOfHandler(handler);
  }

  public List<Method> getAvailableMethodsOfHandler(Object handler)
  {
    // True when the class implements an interface or extends a class other than Object; a class
    // with neither yields no methods at all.
    boolean doesOverrideSomething = handler.getClass().getInterfaces().length > 0 || !Object.class.equals(handler.getClass().getSuperclass());
    // getMethods includes inherited public methods; Object's own methods and lifecycle callbacks
    // are dropped, and a method is kept only when ReflectionUtils.getOverriddenMethods reports
    // more than one entry for it.
    return (Arrays.asList(handler.getClass().getMethods()))
                  .stream()
                  .filter(handlerMethod -> !handlerMethod.getDeclaringClass().equals(Object.class)
                                           && !handlerMethod.isAnnotationPresent(PreDestroy.class)
                                           && !handlerMethod.isAnnotationPresent(PostConstruct.class)
                                           && doesOverrideSomething
                                           && ReflectionUtils.getOverriddenMethods(handlerMethod).size() > 1
                          )
                  .collect(Collectors.toList());
  }

  public void addHandlerInstance(String handlerName, Object handlerInstance) throws Exception
  {
    // A duplicate name replaces the earlier handler; the latest registration wins and only a
    // warning is logged.
    Object replaced = getRegisteredHandlers().put(handlerName, handlerInstance);
    if (replaced != null)
    {
      LOG.warn("Replaced already registered handler for name '{}':{}", handlerName, replaced);
    }
  }

  public void removeHandlerInstance(String handlerName) throws Exception
  {
    // Removing a name that was never registered does nothing.
    getRegisteredHandlers().remove(handlerName);
  }

  public ParameterValue performCall(MethodCall methodCall, InjectableValues injectableValues, boolean skipReturnValueConversion) throws Throwable
  {
    final String handlerName = methodCall.getHandlerName();
    final String methodName = methodCall.getMethodName();
    final Object handler = findHandlerByName(handlerName);

    final Method methodToCall = findJavaMethodToCall(methodCall);

    final ParameterConversionManager pcm = getParameterConversionManager();
    final MethodAnalyzer methodAnalyzer = getMethodAnalyzer();

    final MethodSignature methodSignature = methodAnalyzer.analyzeMethod(methodToCall);
    final List<Object> parametersInApiRepresentation = pcm.convertMethodParametersToApiRepresentation(methodSignature, methodCall.getMethodParameters());

    // perform the actual call
    Object returnValue = null;
    // Argument order follows the analyzed method signature.
    Object[] args = parametersInApiRepresentation.toArray();
    // Any exception from invoke, including the InvocationTargetException wrapping the handler's
    // own exception, is rethrown as DelightException; failures in lookup or parameter conversion
    // propagate unwrapped.
    try
    {
      returnValue = methodToCall.invoke(handler, args);
    }
    catch (Exception e)
    {
      throw new DelightException(String.format("Error invoking handler method '%s' in handler '%s'", methodName, handlerName), e);
    }

    // process the result
    return skipReturnValueConversion
        ? new ParameterValue(methodSignature.getReturnParameterInfo(), returnValue)
        : pcm.convertToTransportRepresentation(methodSignature.getReturnParameterInfo(), returnValue);

  }

  /**
   * Unlike getHandlerByName, a missing handler is an error here, so performCall fails before
   * resolving any method.
   */
  protected Object findHandlerByName(String handlerName) throws DelightException
  {
    Object handler = getRegisteredHandlers().get(handlerName);
    if (handler == null)
    {
      throw new DelightException(String.format("No handler with id '%s' found.", handlerName));
    }
    return handler;
  }
}
