/*
 * Offers a client API call to the features in chain order; the first feature whose
 * canHandleApiCall accepts the signature handles it, and later features are never consulted.
 */
package de.dfki.delight.client;

import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.feature.ClientFeature;
import de.dfki.delight.feature.DefaultFeatureChain;

public class ClientFeatureChain extends DefaultFeatureChain<ClientFeature>{

	
	/**
	 * A unique object, so a feature may return null as a real handled result.
	 */
	public static final Object NOT_HANDLED = new Object();
	
	public ClientFeatureChain() {
	}

	public Object handleClientApiCall(Object proxy, String handlerName, MethodSignature method, Object[] args) throws Throwable {
		for (ClientFeature f : getFeatures()) {
			if (f.canHandleApiCall(method)) {
				return f.handleClientApiCall(proxy, handlerName, method, args);
			}
		}
		return NOT_HANDLED;
	}

}
