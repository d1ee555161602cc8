/*
 * Caches method signatures per reflected Method. analyzeMethod returns a stored signature when one
 * exists and otherwise calls doAnalyzeMethod, which is expected to build the signature and store
 * it. createParameterInfoFromType gives subclasses a ParameterInfo preset with a raw class.
 */
package de.dfki.delight.common;

import de.dfki.delight.DelightException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CachingMethodAnalyzer implements MethodAnalyzer
{

    private final Map<Method, MethodSignature> cache = new   ConcurrentHashMap<>();
    
    
    protected Map<Method, MethodSignature> getCache() {
        return cache;
    }

    
    public abstract MethodSignature doAnalyzeMethod(Method method) throws DelightException;
    
    @Override
    public final MethodSignature analyzeMethod(Method method) throws DelightException
    {
        // Reads through getCache(), so an overriding subclass supplies the map consulted here;
        // nothing is written to it on this path.
        MethodSignature cachedResult = getCache().get(method); 
        if (cachedResult != null)
        {
            return cachedResult;
        }
        
        return doAnalyzeMethod(method);
    }
    
    protected ParameterInfo createParameterInfoFromType(Class<?> cls)
    {
        ParameterInfo pi = new ParameterInfo();
        pi.setApiRepresentationClass(cls);
        return pi;
    }
}
