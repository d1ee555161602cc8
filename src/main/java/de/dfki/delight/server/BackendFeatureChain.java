package de.dfki.delight.server;

import de.dfki.delight.feature.BackendFeature;
import de.dfki.delight.feature.DefaultFeatureChain;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackendFeatureChain extends DefaultFeatureChain<BackendFeature>
{
	/**
	 * Features are tried in chain order; the first one whose path matches and that returns true
	 * ends handling, and later features are skipped.
	 */
	public boolean applyFeatures(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// check whether any feature can handle the request
		for (BackendFeature f : getFeatures()) {
			if (f.matchesPath(request)) {
				boolean terminated = f.applyFeature(request, response);
				// if we get "true", the feature was responsible and the
				// request is concluded already
				if (terminated) {
					return true;
				}
			}
		}
		// False means no feature took the request and the normal request handler must run.
		return false;
	}
}
