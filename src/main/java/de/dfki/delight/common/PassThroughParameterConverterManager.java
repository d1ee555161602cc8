/*
 * Both single-value conversions are identities. Outgoing values are wrapped with their description
 * attached and incoming ones are unwrapped, so the inherited list methods return the same objects
 * in the same order.
 */
package de.dfki.delight.common;

/**
 * Pass through without conversion.
 */
public class PassThroughParameterConverterManager implements ParameterConversionManager {

	@Override
	public ParameterValue convertToTransportRepresentation(ParameterInfo parameterInfo,
			Object valueInApiRepresentation) {
		return new ParameterValue(parameterInfo, valueInApiRepresentation);
	}

	@Override
	public Object convertToApiRepresentation(ParameterInfo parameterInfo,
			ParameterValue valueInTransportRepresentation) {
		return valueInTransportRepresentation.getValue();
	}

}
