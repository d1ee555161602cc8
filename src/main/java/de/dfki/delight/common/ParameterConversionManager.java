/*
 * Converts whole argument lists between the form Java methods use and the ParameterValue transport
 * form. It walks the signature's parameter descriptions and the values side by side, handing each
 * pair to one of the two abstract single-value conversions. Output order follows input order.
 */
package de.dfki.delight.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public interface ParameterConversionManager {

	default List<ParameterValue> convertMethodParametersToTransportRepresentation(MethodSignature sig,
			List<Object> parametersInApiRepresentation) throws Exception {
		List<ParameterValue> params = new LinkedList<>();

		Iterator<Object> apiRepParamIt = parametersInApiRepresentation.iterator();
		// The signature drives this loop: each parameter consumes one value, so a shorter value
		// list throws NoSuchElementException and extra values are ignored.
		for (ParameterInfo pi : sig.getParameterInfos()) {
			Object valueInApiRepresentation = apiRepParamIt.next();
			params.add(convertToTransportRepresentation(pi, valueInApiRepresentation));
		}

		return params;
	}

	default List<Object> convertMethodParametersToApiRepresentation(MethodSignature sig,
			List<ParameterValue> parametersInTransportRepresentation) throws Exception
	{
		List<Object> params = new LinkedList<>();
		
		List<ParameterInfo> parameterInfosFromSignature = sig.getParameterInfos();
		
		Iterator<ParameterInfo> paramInfoIt = parameterInfosFromSignature.iterator();
		// Here the values drive the loop: more values than parameters throws, and fewer leave
		// trailing parameters unconverted.
		for (ParameterValue pv : parametersInTransportRepresentation) {
			ParameterInfo pi = paramInfoIt.next();
			params.add(convertToApiRepresentation(pi, pv));
		}

		return params;
	}

	ParameterValue convertToTransportRepresentation(ParameterInfo parameterInfo, Object valueInApiRepresentation);

	Object convertToApiRepresentation(ParameterInfo parameterInfo, ParameterValue valueInTransportRepresentation);

}
