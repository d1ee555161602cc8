/*
 * Holds the analysed shape of one method: its name, an ordered list of parameter descriptions, the
 * return description and the method's annotations. Both lists start empty and are returned
 * directly, so the analyzer fills parameters by adding to getParameterInfos(), while
 * setAnnotations replaces the list outright.
 */
package de.dfki.delight.common;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class MethodSignature {
	private String methodName;
	private List<ParameterInfo> parameterInfos;
	private ParameterInfo returnParameterInfo;
	private List<Annotation> annotations;

	public MethodSignature(String methodName) {
		this.methodName = methodName;
		parameterInfos = new LinkedList<>();
		annotations = new LinkedList<>();
	}

	public String getMethodName() {
		return methodName;
	}

	public List<ParameterInfo> getParameterInfos() {
		return parameterInfos;
	}

	public ParameterInfo getReturnParameterInfo() {
		return returnParameterInfo;
	}

	public void setReturnParameterInfo(ParameterInfo returnParameterInfo) {
		this.returnParameterInfo = returnParameterInfo;
	}

	public ParameterInfo getParameterInfoAt(int pos) {
		return getParameterInfos().get(pos);
	}
	
	public ParameterInfo getParameterInfoByName(String parameterName) {
		// Returns the first parameter whose name equals the argument, or null when none matches or
		// no names were set; a null argument throws as soon as the list is non-empty.
		return getParameterInfos().stream().filter(i -> parameterName.equals(i.getParameterName())).findFirst().orElse(null);

	}

	public List<Annotation> getAnnotations() {
		return annotations;
	}
	
	public <T extends Annotation> boolean hasAnnotation(Class<T> annotationClass) {
		return getAnnotation(annotationClass) != null;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		// Matches on the exact annotation type, returning the first equal entry or null when
		// absent.
		Optional<Annotation> first = getAnnotations().stream().filter(a -> a.annotationType().equals(annotationClass)).findFirst();
		return first.isPresent() ? annotationClass.cast(first.get()) : null;
	}

	public void setAnnotations(List<Annotation> annotations) {
		this.annotations = annotations;
	}

	/**
	 * An empty parameter list counts as fully named.
	 */
	public boolean hasNamesForAllParameters() {
		for (ParameterInfo pi : getParameterInfos())
		{
			if (pi.getParameterName() == null)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "MethodSignature [methodName=" + methodName + ", parameterInfos=" + parameterInfos
				+ ", returnParameterInfo=" + returnParameterInfo + ", annotations=" + annotations + "]";
	}
}
