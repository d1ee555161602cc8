/*
 * Converts whole parameter lists between API and transport representations by pairing each value
 * with the ParameterInfo at the same position in the method signature. Each element is then
 * converted by the per-parameter methods that subclasses supply.
 */
package de.dfki.delight.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractParameterConversionManager implements ParameterConversionManager {

	@Override
	public List<ParameterValue> convertMethodParametersToTransportRepresentation(
			MethodSignature sig, List<Object> parametersInApiRepresentation)
			throws Exception {
		List<ParameterValue> params = new LinkedList<ParameterValue>();
		Iterator<Object> apiRepParamIt = parametersInApiRepresentation.iterator();
		// The signature drives this loop: surplus values are ignored, and too few values make
		// next() throw NoSuchElementException.
		for (ParameterInfo pi : sig.getParameterInfos()) {
			Object valueInApiRepresentation = apiRepParamIt.next();
			params.add(convertToTransportRepresentation(pi, valueInApiRepresentation));
		}
		return params;
	}

	@Override
	public List<Object> convertMethodParametersToApiRepresentation(
			MethodSignature sig,
			List<ParameterValue> parametersInTransportRepresentation)
			throws Exception {
		List<Object> params = new LinkedList<Object>();
		List<ParameterInfo> parameterInfosFromSignature = sig.getParameterInfos();
		Iterator<ParameterInfo> paramInfoIt = parameterInfosFromSignature.iterator();
		// Here the transport values drive the loop instead, so extra signature parameters are
		// ignored and surplus values make next() throw.
		for (ParameterValue pv : parametersInTransportRepresentation) {
			ParameterInfo pi = paramInfoIt.next();
			params.add(convertToApiRepresentation(pi, pv));
		}
		return params;
	}

}
