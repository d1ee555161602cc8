package de.dfki.delight.feature;

import de.dfki.delight.common.MethodSignature;

/**
 * represents a component that participates in request handling on client side.
 */
public interface ClientFeature extends Feature {
	
	/**
	 * Same contract as BackendFeature.isPartOfFeature: override it so the client part is described
	 * by the descriptor of the feature it belongs to.
	 */
	default Class<? extends Feature> isPartOfFeature() {
		return (Class<? extends Feature>)getClass();
	}
	
	@Override
	default FeatureDescriptor descriptor() {
		return isPartOfFeature().getAnnotation(FeatureDescriptor.class);
	}
	
	/**
	 * checks if the feature can handle call for given signature.
	 * @param signature Method signature to check for
	 * @return true when method is supported and so called can get handled
	 */
	default boolean canHandleApiCall(final MethodSignature signature) {
		// By default no call is handled, so handleClientApiCall is only reached in implementations
		// that override this.
		return false;
	}
	/**
	 * Handles the given call when canHandleApiCall returned true for it.
	 * @param proxy object reference
	 * @param handlerName Name of the feature
	 * @param method method signature
	 * @param args argument values
	 * @return return value of called method
	 * @throws Throwable forwarded error of called method
	 */
	default Object handleClientApiCall(final Object proxy, final String handlerName, final MethodSignature method, final Object[] args) throws Throwable{
		// The default returns null, which is what the proxied call yields unless an override
		// supplies a value.
		return null;
	}
}
