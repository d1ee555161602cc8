/*
 * Builds a runtime subclass of a given class with Javassist so that calls on the instance are
 * routed through an ApiInvocationHandler. createProxy creates the proxy class, instantiates it
 * through a chosen constructor, then attaches a handler that sends InvocationHandler and Object
 * methods directly to apiInvocHandler and every other handled method to its invoke as a remote
 * call.
 */
package de.dfki.xmlrpc.classproxy;

import de.dfki.delight.client.ApiInvocationHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassProxy {
	
	/**
	 * Looks up the logger on every call instead of keeping it in a field.
	 */
	public static Logger log(){
		return LoggerFactory.getLogger(ClassProxy.class);
	}
	
	@SuppressWarnings({ "unchecked" })
	public static <T> T createProxy(Class<T> forClass, final ApiInvocationHandler apiInvocHandler) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// Uses the public no-argument constructor, so forClass needs one or getConstructor throws
		// NoSuchMethodException.
		return createProxy(forClass, apiInvocHandler, new Class[0], new Object[0]);
	}
	
	@SuppressWarnings({ "unchecked" })
	public static <T> T createProxy(Class<T> forClass, final ApiInvocationHandler apiInvocHandler, Class<?>[] paramTypes, Object[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		
		ProxyFactory factory = new ProxyFactory();
		factory.setSuperclass(forClass);
		
	    MethodHandler handler = new MethodHandler() {
	         public Object invoke(Object self, Method method, Method proceed, 
	        		 Object[] args) throws Throwable {
	        	 // The new Throwable makes the debug log record the caller's stack trace.
	        	 log().debug("Method called: " + method, new Throwable());
	        	 Class<?> cls = method.getDeclaringClass();
	        	 if(InvocationHandler.class.isAssignableFrom(cls)){
		        	 log().debug("Method was a remote method ...");

		        	 return method.invoke(apiInvocHandler, args);
	        	 }else if(Object.class.equals(cls)){
	        		 log().debug("Method was Object method  ...");
	        		 return method.invoke(apiInvocHandler, args);
	        	 }
	        	 else{
		        	 log().debug("calling method remotely ...");
		        	 // The proxy argument is passed as null, so the handler sees only the method
		        	 // and its arguments.
		        	 return apiInvocHandler.invoke(null, method, args);
	        	 }
	         }
	     };
	     
	     factory.setFilter(new MethodFilter() {
	    	 
	     	// finalize is left unintercepted and keeps the superclass behaviour.
	     	public boolean isHandled(Method method) {
	              	// ignore finalize()
	             return !method.getName().equals("finalize");
	            }
	           });					     
	     
		Class<T> proxyClass = (Class<T>) factory.createClass();
		
		// Only public constructors whose parameter types exactly match paramTypes are found.
		Constructor<T> constructor = proxyClass.getConstructor(paramTypes);
		
		// The handler is attached only after construction, so methods that the superclass
		// constructor calls are not routed through it.
		T proxy = constructor.newInstance(args);
		((ProxyObject)proxy).setHandler(handler);
		return forClass.cast(proxy);
	}
	
}
