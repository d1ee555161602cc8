package de.dfki.delight.server.util;

import de.dfki.delight.DelightException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AnnotationUtils
{
	public static <T extends Annotation> boolean hasAnnotation(Method annotatedMethod, Class<T> annotationClass)
	{
		return getAnnotationRecursive(annotatedMethod, annotationClass) != null;
	}


	/**
	 * Tries to return an annotation instance of the requested annotationClass when one is present in the Method
	 * signature or one of its overridden ancestors method
	 *
	 * @param annotatedMethod
	 *            the Method instance to inspect
	 * @param annotationClass
	 *            the expected annotation type
	 * @return the annotation if present in method signature or on one of its ancestors, null otherwise
	 */
	public static <T extends Annotation> T getAnnotationRecursive(Method annotatedMethod, Class<T> annotationClass)
	{
		// Null input yields null rather than an exception, which also ends the recursion.
		if (annotatedMethod == null)
			return null;
		T annotation = annotatedMethod.getAnnotation(annotationClass);
		if (annotation == null)
		{
			Class<?> class2Check = annotatedMethod.getDeclaringClass();
			// is the requested annotation on one of the ancestors?
			for (Class<?> interfaceClass : class2Check.getInterfaces())
				try
				{
					Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod
																														.getParameterTypes());
					if (superMethod == null)
						continue;
					T superAnnotation = getAnnotationRecursive(superMethod, annotationClass);
					if (superAnnotation == null)
						continue;
					return superAnnotation; // something other than null value means success, we stop processing
				}
				catch (NoSuchMethodException e)
				{
					// silently continue with next interface
				}
				catch (SecurityException e)
				{
					// silently continue with next interface
				}
			Class<?> superclass = class2Check.getSuperclass();
			if (superclass != null)
				try
				{
					// Only the exact signature is looked up; a method with the same name but
					// different parameter types is not treated as overridden.
					Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod
																														.getParameterTypes());
					if (superclass == null)
						return annotation;
					T superAnnotation = getAnnotationRecursive(superMethod, annotationClass);
					if (superAnnotation == null)
						return annotation;
					return superAnnotation; // something other than null value means success, we stop processing
				}
				catch (NoSuchMethodException | SecurityException e)
				{
					// not found in the superclass
					return annotation;
				}
		}
		return annotation; // can be null when annotation is not set anywhere, no exception required
	}


	/**
	 * Result holds the method's own annotations first, then those of matching interface methods,
	 * then the superclass method; duplicates are kept.
	 */
	public static Annotation[] getAnnotationsRecursive(Method annotatedMethod)
	{
		LinkedList<Annotation> llAnnotations = new LinkedList<Annotation>();
		Annotation[] annotations = annotatedMethod.getAnnotations();
		if (annotations != null)
			llAnnotations.addAll(Arrays.asList(annotations));
		Class<?> class2Check = annotatedMethod.getDeclaringClass();
		// collect the annotations of the overridden methods in the ancestors
		for (Class<?> interfaceClass : class2Check.getInterfaces())
			try
			{
				Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod.getParameterTypes());
				if (superMethod != null)
				{
					Annotation[] superAnnotations = getAnnotationsRecursive(superMethod);
					if (annotations != null)
						llAnnotations.addAll(Arrays.asList(superAnnotations));
				}
			}
			catch (NoSuchMethodException e)
			{
				// silently continue with next interface
			}
			catch (SecurityException e)
			{
				// silently continue with next interface
			}
		Class<?> superclass = class2Check.getSuperclass();
		if (superclass != null)
			try
			{
				Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod.getParameterTypes());
				if (superclass != null)
				{
					Annotation[] superAnnotations = getAnnotationsRecursive(superMethod);
					if (annotations != null)
						llAnnotations.addAll(Arrays.asList(superAnnotations));
				}
			}
			catch (NoSuchMethodException | SecurityException e)
			{
				// not found in the superclass
			}
		return llAnnotations.toArray(new Annotation[0]);
	}


	/**
	 * Equal annotations from several types in the hierarchy are accepted; differing ones raise an
	 * exception. The set is a HashSet, so the order in which types are visited is not fixed.
	 */
	public static <T extends Annotation> T getAnnotationRecursive(Class<?> forThisClass, Class<T> annotationClass) throws DelightException
	{
		Set<Class<?>> superClasses = ReflectionUtils.getInterfacesAndSuperClasses(forThisClass);
		T foundAnno = null;
		for (Class<?> cls : superClasses)
		{
			T anno = cls.getAnnotation(annotationClass);
			if (anno != null)
			{
				// if there WAS already one annotation saved, but it is NOT equal to the new one:
				if (foundAnno != null && !foundAnno.equals(anno))
				{
					throw new DelightException("Multiple annotations of " + annotationClass + " found in type hierarchy of " + forThisClass);
				}
				foundAnno = anno;
			}
		}
		return foundAnno;
	}


	/**
	 * Returns the first matching annotation in the array, or null when none matches; null entries
	 * are skipped.
	 */
	public static <T extends Annotation> T getFirstAnnotation(Annotation[] annos, Class<T> annoClass)
	{
		Annotation foundAnno = null;
		for (int i = 0; i < annos.length; i++)
		{
			Annotation anno = annos[i];
			if (anno != null && annoClass.equals(anno.annotationType()))
			{
				foundAnno = anno;
				break;
			}
		}
		return annoClass.cast(foundAnno);

	}


	/**
	 * Keeps array order; returns an empty list when nothing matches.
	 */
	public static <T extends Annotation> List<T> filterAnnotationsOfClass(Annotation[] annos, Class<T> annoClass)
	{
		List<T> foundAnnos = new LinkedList<>();
		for (int i = 0; i < annos.length; i++)
		{
			Annotation anno = annos[i];
			if (anno != null && annoClass.equals(anno.annotationType()))
				foundAnnos.add(annoClass.cast(anno));
		}
		return foundAnnos;
	}


	/**
	 * One slot per parameter, null where the parameter carries no annotation of the requested
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Annotation> T[] getParameterAnnotationsRecursiveOfClass(Method method, Class<T> annotationClass) throws DelightException
	{
		Annotation[][] parameterAnnotations = getParameterAnnotationsRecursive(method);
		T[] annoPerParam = (T[]) Array.newInstance(annotationClass, parameterAnnotations.length);
		for (int p = 0; p < parameterAnnotations.length; p++)
		{
			Annotation[] paramAnnos = parameterAnnotations[p];
			annoPerParam[p] = getFirstAnnotation(paramAnnos, annotationClass);
		}
		return annoPerParam;
	}


	/**
	 * Merges per-parameter annotations from the method and its overridden ancestors, keeping the
	 * annotations at the same parameter index together.
	 */
	public static Annotation[][] getParameterAnnotationsRecursive(Method annotatedMethod)
	{
		LinkedList<LinkedList<Annotation>> llAnnotations = new LinkedList<>();
		Annotation[][] annotations = annotatedMethod.getParameterAnnotations();
		for (int i = llAnnotations.size(); i < annotations.length; i++)
			llAnnotations.add(new LinkedList<>()); // init all first level, innermost lists

		int i = -1;
		for (Annotation[] annos4parameter : annotations)
		{
			++i;
			llAnnotations.get(i).addAll(Arrays.asList(annos4parameter));
		}

		Class<?> class2Check = annotatedMethod.getDeclaringClass();
		// collect the parameter annotations of the overridden methods in the ancestors
		for (Class<?> interfaceClass : class2Check.getInterfaces())
			try
			{
				Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod.getParameterTypes());
				if (superMethod != null)
				{
					Annotation[][] superAnnotations = getParameterAnnotationsRecursive(superMethod);
					// Grows the outer list only when an ancestor reports more parameters; since
					// lookup is by equal parameter types, lengths normally match.
					for (int z = llAnnotations.size(); z < superAnnotations.length; z++)
						llAnnotations.add(new LinkedList<>()); // init all first level, innermost lists

					int z = -1;
					for (Annotation[] annos4parameter : superAnnotations)
					{
						++z;
						llAnnotations.get(z).addAll(Arrays.asList(annos4parameter));
					}
				}
			}
			catch (NoSuchMethodException e)
			{
				// silently continue with next interface
			}
			catch (SecurityException e)
			{
				// silently continue with next interface
			}
		Class<?> superclass = class2Check.getSuperclass();
		if (superclass != null)
			try
			{
				Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(), annotatedMethod.getParameterTypes());
				if (superclass != null)
				{
					Annotation[][] superAnnotations = getParameterAnnotationsRecursive(superMethod);
					for (int z = llAnnotations.size(); z < superAnnotations.length; z++)
						llAnnotations.add(new LinkedList<>()); // init all first level, innermost lists

					int z = -1;
					for (Annotation[] annos4parameter : superAnnotations)
					{
						++z;
						llAnnotations.get(z).addAll(Arrays.asList(annos4parameter));
					}
				}
			}
			catch (NoSuchMethodException | SecurityException e)
			{
				// not found in the superclass
			}
		Annotation[][] finalAnnos = new Annotation[llAnnotations.size()][];
		for (int y = 0; y < llAnnotations.size(); y++)
			finalAnnos[y] = llAnnotations.get(y).toArray(new Annotation[0]);

		return finalAnnos;
	}
}
