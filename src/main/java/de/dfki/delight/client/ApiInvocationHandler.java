/*
 * Turns each call on a client proxy into a remote method call. invoke first reduces the reflected
 * Method to a MethodSignature, then offers the call to the client feature chain. Only if no
 * feature handles it are the arguments converted to their transport form and sent under the method
 * name through the MethodCallSender. The reply is then converted back to the API return type. The
 * collaborators are injected fields, and setters allow them to be replaced.
 */
package de.dfki.delight.client;

import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.transport.MethodCallSender;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiInvocationHandler implements InvocationHandler {

  /**
   * Injected handler name of the remote API; it is handed to the client features so they can tell
   * which API a call belongs to.
   */
  @HandlerName
  String              mHandlerName;
  @Inject
  MethodAnalyzer      mMethodAnalyzer;
  @Inject
  ParameterConversionManager mParameterConversionManager;

  @Inject
  MethodCallSender             mMethodCallSender;

  @Inject
  ClientFeatureChain featureChain;


  @PostConstruct
  public void init() {
  }

  @PreDestroy
  public void shutdown() {

  }
  
  public String getHandlerName() {
    return mHandlerName;
  }

  public MethodAnalyzer getMethodAnalyzer() {
    return mMethodAnalyzer;
  }

  public void setMethodAnalyzer(MethodAnalyzer methodAnalyzer) {
    this.mMethodAnalyzer = methodAnalyzer;
  }

  public MethodCallSender getMethodCallSender() {
    return mMethodCallSender;
  }

  public void setMethodCallSender(MethodCallSender methodCallSender) {
    this.mMethodCallSender = methodCallSender;
  }

  public ParameterConversionManager getParameterConversionManager() {
    return mParameterConversionManager;
  }

  public void setParameterConversionManager(ParameterConversionManager parameterConversionManager) {
    this.mParameterConversionManager = parameterConversionManager;
  }
  
  public ClientFeatureChain getFeatureChain() {
	return featureChain;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

    // Analysis runs before the feature chain, because features decide whether to handle a call
    // based on the signature and not the raw Method.
    MethodSignature methodSignature = analyzeMethod(method);

    // the JVM dynamic proxy passes null instead of an empty array for
    // methods without parameters
    if (args == null) {
      args = new Object[] {};
    }
    
    // Features get the first chance at every call, and a result that is not the NOT_HANDLED
    // sentinel skips the remote call entirely; the comparison is by identity, so a feature
    // returning null still counts as handled.
    Object featureChainResult = getFeatureChain().handleClientApiCall(proxy, getHandlerName(), methodSignature, args);
    if (featureChainResult != ClientFeatureChain.NOT_HANDLED) {
    	return featureChainResult;
    }

    MethodCallSender callSender = getMethodCallSender();

    // Arrays.asList gives a fixed-size view backed by args, so the conversion manager receives the
    // arguments in declaration order.
    List<Object> parametersInApiRepresentation = Arrays.asList(args);
    List<ParameterValue> convertedMethodParameters =
        convertParametersToTransportRepresentation(methodSignature, parametersInApiRepresentation);

    // The sender gets only the method name and the converted parameters, and it returns the result
    // still in transport representation.
    ParameterValue resultValueInTransportRepresentation = callSender.sendMethodCall(methodSignature.getMethodName(), convertedMethodParameters);

    return convertReturnValueToApiRepresentation(methodSignature, resultValueInTransportRepresentation);
  }



  /**
   * Retrieves a @see MethodSignature object for the passed Method
   * 
   * @throws DelightException
   */
  public MethodSignature analyzeMethod(Method method) throws DelightException {

    return this.getMethodAnalyzer().analyzeMethod(method);
  }

  public List<ParameterValue> convertParametersToTransportRepresentation(MethodSignature methodSignature, List<Object> parametersInApiRepresentation)
      throws Exception {
    ParameterConversionManager pcm = this.getParameterConversionManager();

    return pcm.convertMethodParametersToTransportRepresentation(methodSignature, parametersInApiRepresentation);
  }



  public Object convertReturnValueToApiRepresentation(MethodSignature methodSignature, ParameterValue returnValueInTransportRepresentation) {

    ParameterConversionManager pcm = this.getParameterConversionManager();

    // Void.TYPE matches only the primitive void return, so for such methods any reply is discarded
    // and null is returned; a method declared to return the boxed Void still goes through
    // conversion.
    if (methodSignature.getReturnParameterInfo().getApiRepresentationClass().equals(Void.TYPE)) {
      return null;
    }

    return pcm.convertToApiRepresentation(methodSignature.getReturnParameterInfo(), returnValueInTransportRepresentation);

  }



}
