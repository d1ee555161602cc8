package de.dfki.delight.common;

import de.dfki.delight.DelightException;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.server.util.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Named;

/**
 * Builds method signatures whose parameters are identified by name. Results are cached by the base
 * class.
 */
public class NamedParameterMethodAnalyzer extends CachingMethodAnalyzer
{


    @Override
    public List<ValidationFinding> validateMethod( Method method ) throws DelightException
    {
        return validateParameterNames( method );

    }


    @Override
    public MethodSignature doAnalyzeMethod( Method method ) throws DelightException
    {
        MethodSignature methodSignature = new MethodSignature( method.getName() );

        // return parameters
        Class< ? > returnType = method.getReturnType();
        // Return annotations are taken from the method itself, including recursively found ones,
        // and are also stored as the signature's annotations.
        ParameterInfo paramInfo4ReturnType = createParameterInfoFromType( returnType );
        paramInfo4ReturnType.setApiRepresentationType( method.getGenericReturnType() );
        Annotation[] methodAnnotations = AnnotationUtils.getAnnotationsRecursive( method );
        paramInfo4ReturnType.setParameterAnnotation( methodAnnotations );
        methodSignature.setReturnParameterInfo( paramInfo4ReturnType );
        methodSignature.setAnnotations( Arrays.asList( methodAnnotations ) );

        // method parameters
        Annotation[][] parameterAnnotations = AnnotationUtils.getParameterAnnotationsRecursive( method );
        Type[] genericParameterTypes = method.getGenericParameterTypes();
        String[] parameterNames = extractParameterNames( method );
        // Assumes the annotation, generic type and name arrays all line up one to one with
        // getParameterTypes.
        int cnt = 0;
        for ( Class< ? > paramCls : method.getParameterTypes() )
        {

            Annotation[] paramAnnotation = parameterAnnotations[ cnt ];
            ParameterInfo pi = createParameterInfoFromType( paramCls );
            pi.setParameterName( parameterNames[ cnt ] );
            pi.setApiRepresentationType( genericParameterTypes[ cnt ] );
            pi.setParameterAnnotation( paramAnnotation );
            methodSignature.getParameterInfos().add( pi );

            cnt++;
        }

        return methodSignature;
    }



    /**
     * Extracts the parameter names from a method. A name given by a {@link Named} annotation is preferred, otherwise
     * the java parameter name is used, which is only meaningful if the code was compiled with the -parameters option.
     * 
     * @param method
     *            whose parameter names should be extracted
     * @return the parameter names
     * @throws DelightException
     *             if the parameter annotations can't be determined
     */
    protected String[] extractParameterNames( Method method ) throws DelightException
    {
        Parameter[] parameters = method.getParameters();
        String[] paramNames = new String[ parameters.length ];
        // The array is indexed by parameter position and holds null where no Named annotation was
        // found.
        Named[] namedAnnotations = AnnotationUtils.getParameterAnnotationsRecursiveOfClass( method, Named.class );

        for ( int p = 0; p < parameters.length; p++ )
        {
            String name = null;
            if ( namedAnnotations[ p ] != null )
            {
                // name explicitly set
                name = namedAnnotations[ p ].value();
            }
            else
            {
                name = parameters[ p ].getName();
            }
            paramNames[ p ] = name;
        }
        return paramNames;
    }


    /**
     * Validates the parameter names of the specified method. Parameter names must be the same in a class hierarchy
     * meaning that if a method of a sub-class overrides a method of a superclass, then it must be named exactly the same
     * way as the super method. Otherwise this will fail when it comes to serialized invocation of methods: The client
     * will try to call an interface method with different param names, but the server will try to resolve methodOfImpl
     * with this name in its parameters
     * 
     * @param method
     *            the method for which parameter names will be validated
     * @return the findings describing the problems that were found; empty when there's no problem
     * @throws DelightException
     *             if something goes wrong on error
     */
    protected List<ValidationFinding> validateParameterNames( Method method ) throws DelightException
    {
        List<ValidationFinding> findings = new LinkedList<>();

        Parameter[] parameters = method.getParameters();

        List<Method> overriddenMethods = ReflectionUtils.getOverriddenMethods( method );

        Annotation[][] parameterAnnotations = AnnotationUtils.getParameterAnnotationsRecursive( method );

        for ( int p = 0; p < parameters.length; p++ )
        {
            boolean paramHasName = false;
            String name = null;
            // Named annotations can come from several levels of the hierarchy. Differing values
            // produce a finding, because clients using another level would send another name.
            List<Named> namedAnnotations = AnnotationUtils.filterAnnotationsOfClass( parameterAnnotations[ p ],
                    Named.class );
            if ( !namedAnnotations.isEmpty() )
            {
                Named foundAnno = null;
                for ( Named n : namedAnnotations )
                {
                    if ( foundAnno != null && !foundAnno.equals( n ) )
                    {
                        findings.add( new ValidationFinding(
                                String.format( "Inconsistent parameter naming in type hierarchy for '%s'. @Named annotations used '%s' and '%s'\n"
                                        + "   This will cause a Java client to fail when calling this method.",
                                        method, foundAnno, n ) ) );
                    }
                    foundAnno = n;
                    paramHasName = true;
                }
            }
            else
            {
                name = parameters[ p ].getName();
                // Without -parameters the name is only a placeholder such as "arg0".
                paramHasName = parameters[ p ].isNamePresent();
                // The overridden method's name at the same position must equal this one.
                for ( Method om : overriddenMethods )
                {
                    Parameter omParameter = om.getParameters()[ p ];
                    String omName = omParameter.isNamePresent() ? omParameter.getName() : null;
                    if ( omName != null && !omName.equals( name ) )
                    {
                        findings.add( new ValidationFinding(
                                String.format( "Inconsistent parameter naming in type hierarchy for '%s' and '%s'. Names used '%s' and '%s'\n"
                                        + "   This will cause a Java client using the interface to fail when calling this method.",
                                        method, om, name, omName ) ) );
                    }
                }
            }

            if ( !paramHasName )
            {
                String msg = "A java parameter name in handler method " + method
                        + " couldn't be determined. This is required to forge/handle Delight requests to the handler properly.\n"
                        + "\tThere are two possible solutions:\n" + "\t1. Compile with '-parameters' option\n"
                        + "\t2. Annotate your service Java Interface method parameters with @Named(\"theParameterName\") annotations (package javax.inject.Named)";
                // The true flag marks this finding differently from the plain findings above.
                findings.add( new ValidationFinding( true, msg ) );
            }
        }

        return findings;
    }
}
