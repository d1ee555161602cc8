package de.dfki.delight.common;

import de.dfki.delight.DelightException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public interface MethodAnalyzer {
	
	/**
	 * @param method the method to validate
	 * @return a list of {@link ValidationFinding}. An empty list means: no errors to report. The list may also contain
	 * 		warnings and information messages.
	 */
	default List<ValidationFinding> validateMethod(Method method) throws DelightException {
		return Collections.emptyList();
	}

	
	/**
	 * Implementations may return a cached instance, so callers should not modify the returned
	 * signature.
	 */
	MethodSignature analyzeMethod(Method method) throws DelightException;

}
