/*
 * Builds a MethodSignature by reflection. It records the method name, a return ParameterInfo
 * holding both the erased and the generic return type, the method's annotations, and one
 * ParameterInfo per parameter in declaration order. The finished signature is stored in the map
 * returned by getCache(). The inherited analyzeMethod consults that same map, so later lookups of
 * the same Method skip the reflection.
 */
package de.dfki.delight.common;

import de.dfki.delight.DelightException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreMethodAnalyzer extends CachingMethodAnalyzer
{
    private final Map<Method, MethodSignature> cache = new   ConcurrentHashMap<>();
   
    @Override
    protected Map<Method, MethodSignature> getCache() {
        return cache;
    }
    
    

    @Override
    public MethodSignature doAnalyzeMethod(Method method) throws DelightException
    {
        MethodSignature methodSignature = new MethodSignature(method.getName());
        
        Class<?> returnType = method.getReturnType();
        
        Annotation[] methodAnnotations = method.getAnnotations();
        ParameterInfo paramInfo4ReturnType = createParameterInfoFromType(returnType);
        paramInfo4ReturnType.setApiRepresentationType(method.getGenericReturnType());
        methodSignature.setReturnParameterInfo(paramInfo4ReturnType);
        
        methodSignature.setAnnotations(Arrays.asList(methodAnnotations));
        
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        Type[] genericParameterTypes = method.getGenericParameterTypes();

        int cnt=0;
        for (Class<?> paramCls : method.getParameterTypes())
        {
            // cnt indexes the per-parameter arrays in step with getParameterTypes(), so each
            // parameter is paired with its own annotations and generic type; no parameter names
            // are set here.
            Annotation[] paramAnnotation = parameterAnnotations[cnt];
            ParameterInfo pi = createParameterInfoFromType(paramCls);
            pi.setApiRepresentationType(genericParameterTypes[cnt]);
            pi.setParameterAnnotation(paramAnnotation);
            methodSignature.getParameterInfos().add(pi);
            cnt++;
        }
        
        
        getCache().put(method, methodSignature);
        
        return methodSignature;
    }
    
    
}
