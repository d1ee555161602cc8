/*
 * Builds a Javassist subclass of a given class at runtime whose instances send their method calls
 * to an ApiInvocationHandler. createProxy generates the class, creates an instance through the
 * constructor matching the given parameter types, and then attaches a MethodHandler. That handler
 * picks a route by the called method's declaring class: methods from InvocationHandler types or
 * Object run on the handler object itself, and any other intercepted method goes to the handler's
 * invoke.
 */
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

public class ClassProxy {

    public static Logger log() {
        return Logger.getLogger(ClassProxy.class.getName());
    }

    public static <T> T createProxy(final Class<T> forClass, final ApiInvocationHandler apiInvocHandler)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // Empty type and argument arrays select the public no-argument constructor.
        return createProxy(forClass, apiInvocHandler, new Class<?>[0], new Object[0]);
    }

    public static <T> T createProxy(final Class<T> forClass, final ApiInvocationHandler apiInvocHandler,
            final Class<?>[] paramTypes, final Object[] args) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        final ProxyFactory factory = new ProxyFactory();

        factory.setSuperclass(forClass);

        final MethodHandler handler = new MethodHandler() {

            public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args)
                    throws Throwable {
                // The new Throwable makes the log record carry the stack trace of the call site.
                log().log(Level.FINE, "Method called: " + method, new Throwable());
                final Class<?> cls = method.getDeclaringClass();
                if (InvocationHandler.class.isAssignableFrom(cls)) {
                    log().fine("Method was a remote method ...");
                    // The same Method is invoked reflectively on the handler object, so the call
                    // reaches it directly instead of being forwarded.
                    return method.invoke(apiInvocHandler, args);
                } else if (Object.class.equals(cls)) {
                    log().fine("Method was Object method " + " ...");
                    // Calls such as toString or hashCode therefore answer for the handler object,
                    // not the proxy instance.
                    return method.invoke(apiInvocHandler, args);
                } else {
                    log().fine("calling method remotely ...");
                    // The proxy argument is null, so the handler works only from the Method and
                    // its arguments.
                    return apiInvocHandler.invoke(null, method, args);
                }
            }
        };

        // every method except finalize is routed through the handler
        factory.setFilter(new MethodFilter() {

            @Override
            public boolean isHandled(final Method method) {
                return !method.getName().equals("finalize");
            }
        });

        final Class<?> proxyClass = factory.createClass();
        // Types must exactly match a public constructor of the generated class, else
        // NoSuchMethodException.
        final Constructor<?> ctor = proxyClass.getConstructor(paramTypes);
        // The handler is attached only after construction, so calls made by the superclass
        // constructor bypass it.
        final Object proxy = ctor.newInstance(args);
        ((ProxyObject) proxy).setHandler(handler);
        // The cast cannot fail because the generated class extends forClass.
        return forClass.cast(proxy);
    }

}
