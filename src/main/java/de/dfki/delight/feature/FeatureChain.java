package de.dfki.delight.feature;

import java.util.List;

/**
 * <p>
 * List of features sorted by priority.
 * </p>
 */
public interface FeatureChain<T extends Feature> {
	/**
	 * @return the features of the implemented type in correct priority
	 */
	public List<T> getFeatures();

	/**
	 * Disposes every feature of this chain.
	 */
	public default void dispose() {
		getFeatures().forEach(Feature::dispose);
	}
}
