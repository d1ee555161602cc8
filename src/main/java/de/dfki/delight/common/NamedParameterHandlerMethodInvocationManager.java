/*
 * Resolves and invokes handler methods for calls that identify parameters by name rather than by
 * type. findJavaMethodToCall looks up the handler and picks the single public method whose name
 * matches and whose parameter names or count fit the transported parameters. performCall uses that
 * choice and converts the transported values with the conversion manager. It then inserts the
 * servlet request and response at the positions of @InjectRequest parameters, invokes the method
 * reflectively and converts the return value back. Signatures come from the method analyzer
 * supplied by the base class, and validateHandler passes each available handler method to that
 * analyzer's checks.
 */
package de.dfki.delight.common;

import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.HideValueLogs;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.server.AbstractHandlerMethodInvocationManager;
import de.dfki.delight.server.HandlerNotFoundException;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.transport.MethodCall;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedParameterHandlerMethodInvocationManager extends AbstractHandlerMethodInvocationManager
{
    private static final Logger LOG = LoggerFactory.getLogger( NamedParameterHandlerMethodInvocationManager.class );

    public static Set<Integer> getHideValueLogsParameterIndices( Method method )
    {
        HashSet<Integer> sAnnotatedParameterIndices = new HashSet<>();
        // Starts at -1 because it is incremented at the top of each pass, so the first parameter
        // gets index 0.
        int iParamIndex = -1;
        for ( Annotation[] annotations : AnnotationUtils.getParameterAnnotationsRecursive( method ) )
        {
            iParamIndex++;
            boolean bHasAnnotation = false;
            for ( Annotation anno : annotations )
            {
                if ( anno.annotationType().equals( HideValueLogs.class ) )
                {
                    bHasAnnotation = true;
                    break;
                }
            }
            if ( bHasAnnotation )
            {
                sAnnotatedParameterIndices.add( iParamIndex );
            }
        }
        return sAnnotatedParameterIndices;
    }


    public static int[] getHttpServletRequest_ResponseParameterIndex( Method method )
    {
        int[] iaRequest_ResponseIndex = { -1, -1 };
        Class< ? >[] parameterTypes = method.getParameterTypes();
        int iParamIndex = -1;
        for ( Annotation[] annotations : method.getParameterAnnotations() )
        {
            iParamIndex++;
            boolean bHasInject = false;
            for ( Annotation anno : annotations )
            {
                if ( anno.annotationType().equals( InjectRequest.class ) )
                {
                    bHasInject = true;
                    break;
                }
            }
            if ( bHasInject )
            {
                // isAssignableFrom accepts the servlet interface itself or any subtype of it as
                // the declared parameter type.
                if ( HttpServletRequest.class.isAssignableFrom( parameterTypes[ iParamIndex ] ) )
                {
                    iaRequest_ResponseIndex[ 0 ] = iParamIndex;
                }
                else if ( HttpServletResponse.class.isAssignableFrom( parameterTypes[ iParamIndex ] ) )
                {
                    iaRequest_ResponseIndex[ 1 ] = iParamIndex;
                }
            }
        }
        return iaRequest_ResponseIndex;
    }


    @PreDestroy
    protected void dispose()
    {
    }


    @Override
    protected Object findHandlerByName( String handlerName ) throws DelightException
    {
        Object handler = getHandlerByName( handlerName );
        // Turns a failed lookup into HandlerNotFoundException, so callers can use the result
        // without a null check.
        if ( handler == null )
        {
            throw new HandlerNotFoundException( String.format( "No handler with id '%s' found.", handlerName ) );
        }
        return handler;
    }


    /**
     * Finds the method to call by its name and parameters. A method matches if
     * <ul>
     * <li>all transport parameter names begin with &quot;arg&quot; and their count equals the method's parameter
     * count (calls from a serialized JVM client), or</li>
     * <li>the transport parameter names equal the method's parameter names, or</li>
     * <li>as a fallback, the parameter counts are equal.</li>
     * </ul>
     * Exactly one matching method is required.
     */
    @Override
    public Method findJavaMethodToCall( MethodCall methodCall ) throws DelightException
    {
        String strMethodName = methodCall.getMethodName();
        // Copied so that the reordering further down leaves the MethodCall's own parameter list
        // unchanged.
        List<ParameterValue> lParamsInTransportRepresentation = new ArrayList<ParameterValue>(
                methodCall.getMethodParameters() );
        Object handler = findHandlerByName( methodCall.getHandlerName() );

        HashSet<String> sParamNamesFromTransport = new HashSet<>( lParamsInTransportRepresentation.size() );
        for ( ParameterValue paramInTransport : lParamsInTransportRepresentation )
        {
            String strParameterName = paramInTransport.getParameterInfo().getParameterName();
            // Unnamed parameters stay out of the set, and duplicate names collapse to one entry,
            // which lowers the set size used in the comparisons below.
            if ( strParameterName != null )
            {
                sParamNamesFromTransport.add( strParameterName );
            }
        }

        // pick method
        LinkedList<Method> llMatchingMethods = new LinkedList<>();
        // getMethods returns public methods including inherited ones, so overloads declared in
        // superclasses are candidates too.
        Method[] methods = handler.getClass().getMethods();
        for ( Method method : methods )
        {
            if ( method.getName().equals( strMethodName ) )
            {
                // Request and response never arrive in the transport, so their signature names are
                // added to this candidate's set. For a signature (id, req) with req injected and
                // transport {id}, the set becomes {id, req} and can then equal the signature
                // names.
                int[] iaSpecialParamIndices = getHttpServletRequest_ResponseParameterIndex( method );
                // Each candidate gets its own copy, so injected names of one overload do not reach
                // the comparison of the next.
                Set<String> sParamNamesForMethod = new HashSet<>( sParamNamesFromTransport );

                MethodSignature methodSignature = getMethodAnalyzer().analyzeMethod( method );
                // add parameters not present in transport representation (h-type-params like httpRequest/httpResponse)
                // because they are matched implicitly
                List<String> lParamNamesFromSig = new LinkedList<>();
                for ( int i = 0; i < methodSignature.getParameterInfos().size(); i++ )
                {
                    String sigParamName = methodSignature.getParameterInfos().get( i ).getParameterName();
                    lParamNamesFromSig.add( sigParamName );
                    if ( i == iaSpecialParamIndices[ 0 ] || i == iaSpecialParamIndices[ 1 ] )
                    {
                        sParamNamesForMethod.add( sigParamName );
                    }
                }

                // The name-based rules apply only when the analyzer reported one entry per Java
                // parameter; otherwise only the count fallback is tried.
                if ( method.getParameterTypes().length == lParamNamesFromSig.size() )
                {
                    // Names such as arg0 and arg1 are what Java reports when parameter names were
                    // not compiled in. The test also covers injected names, so a method with a
                    // request parameter named req fails it and must match by names instead.
                    boolean bAllTransportParamsStartWithArg = true;
                    for ( String strParamNameFromTransport : sParamNamesForMethod )
                    {
                        if ( !strParamNameFromTransport.startsWith( "arg" ) )
                        {
                            bAllTransportParamsStartWithArg = false;
                            break;
                        }
                    }
                    // Transport {arg0, arg1} against any two-parameter method matches here,
                    // whatever the method's own parameter names are.
                    if ( sParamNamesForMethod.size() == lParamNamesFromSig.size()
                            && bAllTransportParamsStartWithArg )
                    {
                        llMatchingMethods.add( method );
                    }
                    else
                    {
                        Set<String> hsParamNamesFromMethod = new HashSet<String>( lParamNamesFromSig );
                        // Set equality ignores order, so transport {age, name} matches the
                        // signature (name, age).
                        if ( sParamNamesForMethod.equals( hsParamNamesFromMethod ) )
                        {
                            llMatchingMethods.add( method );
                            // now method seems to match, but we also need a ordered list of params to match the method signature.
                            for ( String strParamFromMethod : lParamNamesFromSig )
                            {
                                // Each signature name moves its transport value to the end of the
                                // list, so the matched values end up in signature order. [age,
                                // name] with signature (name, age) becomes [age, name] after
                                // moving name, then [name, age] after moving age.
                                for ( int z = 0; z < lParamsInTransportRepresentation.size(); z++ )
                                {
                                    final ParameterValue paramValue = lParamsInTransportRepresentation.get( z );
                                    if ( strParamFromMethod.equals( paramValue.getParameterName() ) )
                                    {
                                        // order both lists the same
                                        lParamsInTransportRepresentation.remove( z );
                                        lParamsInTransportRepresentation.add( paramValue );
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if ( method.getParameterTypes().length == lParamsInTransportRepresentation.size() )
                {
                    // fall back to matching by parameter count
                    llMatchingMethods.add( method );
                }
            }
        }
        // Exactly one candidate is accepted. Zero or several candidates each raise a
        // DelightException that lists the transported parameter names.
        if ( llMatchingMethods.size() == 1 )
        {
            return llMatchingMethods.getFirst();
        }

        LinkedList<String> llParameterNames = new LinkedList<>();
        for ( ParameterValue paramValue : lParamsInTransportRepresentation )
        {
            llParameterNames.add( paramValue.getParameterName() );
        }

        if ( llMatchingMethods.isEmpty() )
        {
            throw new DelightException( String.format( "No method found with name '%s' and parameters %s in handler class '%s'.\n"
                    + "Did you specify all (or too many) parameters in your service request?",
                    strMethodName, llParameterNames, handler.getClass().getName() ) );
        }
        // The match count is concatenated into the format pattern itself, ahead of the %s
        // placeholders.
        throw new DelightException( String.format(
                llMatchingMethods.size()
                        + " Methods with name '%s' and parameters %s found in handler class '%s'.\n"
                        + "Exactly one is supported, whereby method names may be the same, but at least one parameter name must be different.\n"
                        + "This is because distinguishing the right method can not be done on parameter types, but only on parameter names and count.",
                strMethodName, llParameterNames, handler.getClass().getName() ) );
    }


    @PostConstruct
    public void initialize()
    {
    }


    /**
     * When skipReturnValueConversion is set, the raw result is only wrapped with the return
     * ParameterInfo. Otherwise the conversion manager turns it into transport form. Throwables
     * from the invocation are logged with the parameter values and then rethrown.
     */
    public ParameterValue performCall( MethodCall methodCall, InjectableValues injectableValues, boolean skipReturnValueConversion ) throws Throwable
    {
        String handlerName = methodCall.getHandlerName();
        String methodName = methodCall.getMethodName();
        List<ParameterValue> paramsInTransportRepresentation = methodCall.getMethodParameters();

        Object handler = findHandlerByName( handlerName );

        // Throws if no single method fits, so nothing below runs for an unknown or ambiguous call.
        Method methodToCall = findJavaMethodToCall( methodCall );

        ParameterConversionManager pcm = getParameterConversionManager();

        MethodAnalyzer methodAnalyzer = getMethodAnalyzer();

        // the signature should be cached most likely
        MethodSignature methodSignature = methodAnalyzer.analyzeMethod( methodToCall );

        // The converted list holds only transported parameters; the servlet objects inserted next
        // bring it up to the method's full argument count.
        List<Object> lParametersInApiRepresentation = pcm.convertMethodParametersToApiRepresentation( methodSignature,
                paramsInTransportRepresentation );

        // implicitly inject HttpServletRequest and HttpServletResponse into method calls to the handlers.
        final HttpServletRequest req = injectableValues.get( HttpServletRequest.class );
        final HttpServletResponse resp = injectableValues.get( HttpServletResponse.class );

        int[] iaRequest_ResponseParamIndex = getHttpServletRequest_ResponseParameterIndex( methodToCall );

        // The lower index is inserted first so the higher index is still valid afterwards. With
        // req at 0, resp at 2 and converted list [a], this gives [req, a] and then [req, a, resp].
        // Inserting resp first would call add(2) on a one-element list and throw. When both
        // indices are -1, neither branch runs.
        if ( iaRequest_ResponseParamIndex[ 0 ] < iaRequest_ResponseParamIndex[ 1 ] )
        {
            if ( iaRequest_ResponseParamIndex[ 0 ] != -1 )
            {
                lParametersInApiRepresentation.add( iaRequest_ResponseParamIndex[ 0 ], req );
            }
            if ( iaRequest_ResponseParamIndex[ 1 ] != -1 )
            {
                lParametersInApiRepresentation.add( iaRequest_ResponseParamIndex[ 1 ], resp );
            }
        }
        else if ( iaRequest_ResponseParamIndex[ 1 ] < iaRequest_ResponseParamIndex[ 0 ] )
        {
            if ( iaRequest_ResponseParamIndex[ 1 ] != -1 )
            {
                lParametersInApiRepresentation.add( iaRequest_ResponseParamIndex[ 1 ], resp );
            }
            if ( iaRequest_ResponseParamIndex[ 0 ] != -1 )
            {
                lParametersInApiRepresentation.add( iaRequest_ResponseParamIndex[ 0 ], req );
            }
        }

        // invocation happens here.
        Object returnValue = null;
        try
        {
            // Method.invoke wraps exceptions thrown by the handler in InvocationTargetException,
            // while an argument mismatch raises IllegalArgumentException directly; both reach the
            // catch below.
            returnValue = methodToCall.invoke( handler, lParametersInApiRepresentation.toArray() );
        }
        catch ( Throwable e )
        {
            Throwable e1 = e;

            List<String> parameterDesc = new LinkedList<>();
            {
                for ( final ParameterValue paramInTransport : paramsInTransportRepresentation )
                {
                    final String strParameterName = paramInTransport.getParameterName();
                    // A value without a name cannot be mapped to a signature entry, so it is left
                    // out of the log line.
                    if ( strParameterName == null )
                    {
                        continue;
                    }
                    // Each value is looked up by the parameter's position in the signature, which
                    // the API list follows once request and response are inserted.
                    final ParameterInfo parameterInfo = methodSignature.getParameterInfoByName( strParameterName );
                    final boolean isHidden = parameterInfo.hasAnnotation( HideValueLogs.class );
                    final String strParameterValue = String.valueOf(
                            lParametersInApiRepresentation.get( methodSignature.getParameterInfos().indexOf( parameterInfo ) ) );
                    // Values of parameters annotated with @HideValueLogs are replaced by a
                    // placeholder, so they never reach the log.
                    if ( isHidden )
                    {
                        parameterDesc.add( strParameterName + " = <parameterValueIsHidden>" );
                    }
                    else
                    {
                        parameterDesc.add( strParameterName + " = " + strParameterValue );
                    }
                }
            }

            // Unwrapping rethrows the handler's own exception to the caller instead of the
            // reflection wrapper; any other throwable is rethrown as caught.
            if ( e1 instanceof InvocationTargetException )
            {
                e1 = e1.getCause();
            }

            String strParams = String.join( ", ", parameterDesc );
            LOG.error( "Error invoking handler method '{}' in handler '{}'. Specified parameters: {}", methodName,
                    handlerName, strParams );
            throw e1;
        }

        // convert return value
        ParameterValue returnValueInTransportRepresentation = skipReturnValueConversion
                ? new ParameterValue( methodSignature.getReturnParameterInfo(), returnValue )
                : pcm.convertToTransportRepresentation( methodSignature.getReturnParameterInfo(), returnValue );

        // Both branches keep the unconverted result next to the transport form.
        returnValueInTransportRepresentation.setOriginalValue( returnValue );

        return returnValueInTransportRepresentation;
    }


    @Override
    public List<ValidationFinding> validateHandler( Object handlerInstance ) throws DelightException
    {
        Objects.requireNonNull( handlerInstance, "handlerInstance must not be null" );
        List<ValidationFinding> findings = new LinkedList<>();

        Class< ? > handlerClass = handlerInstance.getClass();
        // A handler class that implements no interface and has no direct superclass besides Object
        // gets a finding. The per-method checks still run afterwards.
        boolean doesNotHaveSuperclass = handlerInstance.getClass().getSuperclass() == null
                || Object.class.equals( handlerInstance.getClass().getSuperclass() );
        if ( handlerClass.getInterfaces().length == 0 && doesNotHaveSuperclass )
        {
            // handlers should implement an interface or extend an abstract class
            findings.add( new ValidationFinding(
                    "Handler " + handlerInstance + " does not override an interface (or an abstract class)" ) );
        }

        List<Method> availableMethods = getAvailableMethodsOfHandler( handlerInstance );
        for ( Method method : availableMethods )
        {
            // Each available method goes through the analyzer's validateMethod, and its findings
            // are appended in method order to the handler-level finding.
            findings.addAll( getMethodAnalyzer().validateMethod( method ) );
        }
        return findings;
    }

}
