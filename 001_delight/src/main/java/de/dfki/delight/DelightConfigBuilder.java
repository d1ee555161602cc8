/*
 * Holds the settings a Delight setup reads: the classes or instances used to send method calls,
 * convert parameters, analyse methods, invoke handler methods and handle servlet requests, plus a
 * debug flag and a map of free-form keyed values. Each setter stores one value and returns the
 * same object, so calls can be chained. The getters from DelightConfig return what was stored, or
 * null for anything never set. Construction runs setCoreDefaults, which fills in only the
 * parameter conversion manager and method analyzer classes.
 */
package de.dfki.delight;

import com.google.inject.Provider;

import de.dfki.delight.common.CoreMethodAnalyzer;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.PassThroughParameterConverterManager;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.ServletRequestAware;
import de.dfki.delight.transport.MethodCallSender;

import java.util.Map;
import java.util.TreeMap;

public class DelightConfigBuilder implements DelightConfig {

    /**
     * Keys are sorted by TreeMap's natural String ordering, so a null key makes get or set throw
     * NullPointerException.
     */
    private Map<String, Object> mSettings;
    private Class<? extends MethodCallSender> mMethodCallSenderClass;
    private Provider<? extends MethodCallSender> mMethodCallSenderProvider;
    private Class<? extends ParameterConversionManager> mParameterConversionManagerClass;
    private Class<? extends MethodAnalyzer> mMethodAnalyzerClass;
    private Class<? extends HandlerMethodInvocationManager> mHandlerMethodInvocationManagerClass;
    private HandlerMethodInvocationManager mHandlerMethodInvocationManager;
    private Class<? extends ServletRequestAware> mServletRequestHandlerClass;
    private boolean mIsDebug;
    
    /**
     * Replaces the settings map with an empty one, so calling this after set() drops every stored
     * key; the sender, invocation manager, servlet handler and debug fields keep their current
     * values.
     */
    public DelightConfigBuilder setCoreDefaults(){
        mSettings = new TreeMap<String, Object>();
        this.mParameterConversionManagerClass = PassThroughParameterConverterManager.class;
        this.mMethodAnalyzerClass = CoreMethodAnalyzer.class;
        return this;
    }

    public DelightConfigBuilder(){
        setCoreDefaults();
    }

    @Override
    public Provider<? extends MethodCallSender> getSenderProvider() {
        return mMethodCallSenderProvider;
    }

    public DelightConfigBuilder setMethodCallSenderProvider(Provider<? extends MethodCallSender> transport) {
        mMethodCallSenderProvider = transport;
        return this;
    }

    @Override
    public Class<? extends MethodCallSender> getMethodCallSenderClass() {
        return mMethodCallSenderClass;
    }

    @Override
    public Class<? extends ParameterConversionManager> getParameterConversionManagerClass() {
        return mParameterConversionManagerClass;
    }

    @Override
    public Class<? extends MethodAnalyzer> getMethodAnalyzerClass() {
        return mMethodAnalyzerClass;
    }

    @Override
    public Class<? extends HandlerMethodInvocationManager> getHandlerMethodInvocationManagerClass() {
        // Null by default, in which case DelightBackend falls back to its own invocation manager
        // class; a non-null instance from getHandlerMethodInvocationManager takes precedence over
        // this.
        return mHandlerMethodInvocationManagerClass;
    }

    @Override
    public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
        return mHandlerMethodInvocationManager;
    }

    @Override
    public Class<? extends ServletRequestAware> getServletRequestHandlerClass() {
        return mServletRequestHandlerClass;
    }

    @Override
    public boolean isDebug() {
        return mIsDebug;
    }

    public DelightConfigBuilder setMethodCallSenderClass(Class<? extends MethodCallSender> methodCallSenderClass) {
        mMethodCallSenderClass = methodCallSenderClass;
        return this;
    }

    public DelightConfigBuilder setParameterConversionManagerClass(Class<? extends ParameterConversionManager> parameterConversionManagerClass) {
        mParameterConversionManagerClass = parameterConversionManagerClass;
        return this;
    }

    public DelightConfigBuilder setMethodAnalyzerClass(Class<? extends MethodAnalyzer> methodAnalyzerClass) {
        mMethodAnalyzerClass = methodAnalyzerClass;
        return this;
    }

    public DelightConfigBuilder setHandlerMethodInvocationManagerClass(
            Class<? extends HandlerMethodInvocationManager> handlerMethodInvocationManagerClass) {
        mHandlerMethodInvocationManagerClass = handlerMethodInvocationManagerClass;
        return this;
    }
    
    /**
     * DelightBackend binds a stored instance as it is, and it wins over any class set through
     * setHandlerMethodInvocationManagerClass.
     */
    public DelightConfigBuilder setHandlerMethodInvocationManager(HandlerMethodInvocationManager handlerMethodInvocationManager) {
        this.mHandlerMethodInvocationManager = handlerMethodInvocationManager;
        return this;
    }

    /**
     * Must be non-null before the config reaches DelightBackend, whose constructor throws
     * DelightException otherwise.
     */
    public DelightConfigBuilder setServletRequestHandlerClass(
            Class<? extends ServletRequestAware> servletRequestHandlerClass) {
        mServletRequestHandlerClass = servletRequestHandlerClass;
        return this;
    }

    public DelightConfigBuilder setIsDebug(boolean isDebug) {
        mIsDebug = isDebug;
        return this;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key){
        return (T) mSettings.get(key);
    }
    
    @Override
    public <T> void set(String key, T value){
        mSettings.put(key, value);
    }
    
    @Override
    public String toString() {
        return String
                .format("DelightConfigBuilder [getSenderProvider()=%s, getMethodCallSenderClass()=%s, getParameterConversionManagerClass()=%s, getMethodAnalyzerClass()=%s, getHandlerMethodInvocationManagerClass()=%s, getHandlerMethodInvocationManager()=%s, getServletRequestHandlerClass()=%s, isDebug()=%s]",
                        getSenderProvider(), getMethodCallSenderClass(),
                        getParameterConversionManagerClass(), getMethodAnalyzerClass(),
                        getHandlerMethodInvocationManagerClass(),
                        getHandlerMethodInvocationManager(),
                        getServletRequestHandlerClass(), isDebug());
    }
}
