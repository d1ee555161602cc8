/*
 * Walks a type hierarchy with reflection. getInterfacesAndSuperClasses collects a class and all of
 * its superclasses and interfaces. getOverriddenMethods uses that set to find the declarations of
 * a method with the same name and parameter types.
 */
package de.dfki.delight.server.util;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class ReflectionUtils
{
	/**
	 * The declaring class is part of the walked set, so the result also contains the given
	 * method's own declaration. Order follows HashSet iteration and is not defined.
	 */
	public static List<Method> getOverriddenMethods(Method method)
	{
		List<Method> methods = new LinkedList<>();
		// check all superclasses and interfaces if they contain an overridden method of the given method
		for (Class<?> class2Check : getInterfacesAndSuperClasses(method.getDeclaringClass()))
		{
			try
			{
				Method m = class2Check.getDeclaredMethod(method.getName(), method.getParameterTypes());
				methods.add(m);
			}
			catch (NoSuchMethodException | SecurityException e)
			{
				// silently continue with next class
			}
		}
		return methods;
	}


	public static Set<Class<?>> getInterfacesAndSuperClasses(Class<?> forThisClass)
	{
		Set<Class<?>> classes = new HashSet<>();
		Stack<Class<?>> classesToCheckStack = new Stack<>();
		classesToCheckStack.add(forThisClass);
		// Depth-first over a stack. An interface reachable along several paths may be pushed more
		// than once, but the set keeps it only once.
		while (!classesToCheckStack.isEmpty())
		{
			Class<?> class2Check = classesToCheckStack.pop();
			// Object is skipped, so its methods never appear in getOverriddenMethods.
			if (Object.class.equals(class2Check))
				continue;
			classes.add(class2Check);
			for (Class<?> interfaceClass : class2Check.getInterfaces())
				classesToCheckStack.add(interfaceClass);
			Class<?> superclass = class2Check.getSuperclass();
			if (superclass != null)
				classesToCheckStack.add(superclass);
		}
		return classes;
	}
}
