package de.dfki.xmlrpc.classproxy;

import de.dfki.delight.client.ApiInvocationHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

/**
 * This is a proxy to create proxies from a class, not an interface
 *
 */
public class ClassProxy {
    
    public static Logger log() {
        return Logger.getLogger(ClassProxy.class.getName());
    }

    /**
     * @param forClass the class this proxy should be created for
     * @param apiInvocHandler the remote api invocation handler for cascaded dispatching
     * @return the new proxy that is a subclass of forClass, inherits all public APIs and intercepts them
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static <T> T createProxy(Class<T> forClass, ApiInvocationHandler apiInvocHandler) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException{
        return createProxy(forClass, apiInvocHandler, new Class[]{}, new Object[]{});
    }

    /**
     * @param forClass the class this proxy should be created for
     * @param apiInvocHandler the remote api invocation handler for cascaded dispatching
     * @return the new proxy that is a subclass of forClass, inherits all public APIs and intercepts them
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static <T> T createProxy(Class<T> forClass, final InvocationHandler apiInvocHandler, Class<?>[] paramTypes, Object[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException{
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(forClass);
        MethodHandler methodHandler = new MethodHandler() {
                              
            @Override
            public Object invoke(Object self, Method method, Method proceed, Object[] args)
                            throws Throwable {                        
                // The new Throwable only records the caller's stack trace in the FINE log; nothing
                // is thrown.
                log().log(Level.FINE,"Method called: "+method, new Throwable());
                Class<?> cls = method.getDeclaringClass();
                // InvocationHandler implementations (api dispatcher implementations) are called locally always
                if(InvocationHandler.class.isAssignableFrom(cls)){
                    log().fine("Method was a remote method ...");
                    // These methods are run on the handler itself rather than the proxy, so they
                    // must exist on apiInvocHandler's class.
                    return method.invoke(apiInvocHandler, args);
                }
                if(Object.class.equals(cls)){
                    log().fine("Method was Object method  ...");
                    // Object methods such as toString, equals and hashCode answer for the handler,
                    // not for the proxied instance.
                    return method.invoke(apiInvocHandler, args);                   
                }
                log().fine("calling method remotely ...");
                // Every other intercepted method goes to the remote handler with a null proxy
                // argument; the real superclass method (proceed) is never called.
                return apiInvocHandler.invoke(null, method, args);
            }
        };
        // finalize is left unintercepted so that garbage collection never triggers a remote call.
        proxyFactory.setFilter(new MethodFilter() {         // ignore finalize()
                      public boolean isHandled(Method method) {
                          return !method.getName().equals("finalize");
                      }
                });
        // create proxy class
        Class<?> proxyClass = proxyFactory.createClass();
        // paramTypes must match a public constructor of forClass exactly; the no-argument overload
        // needs a public no-argument constructor, otherwise NoSuchMethodException is thrown.
        Constructor<?> ctor = proxyClass.getConstructor(paramTypes);
        // The handler is attached only after construction, so calls made from forClass's
        // constructor run the superclass code directly and are not forwarded.
        Object proxy = ctor.newInstance(args);
        ((ProxyObject) proxy).setHandler(methodHandler);
        // The cast cannot fail because the proxy class was generated as a subclass of forClass.
        return forClass.cast(proxy);
    }
}
