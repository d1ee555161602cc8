package de.dfki.delight.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * List of features.
 * </p>
 */
public class DefaultFeatureChain<T extends Feature> implements FeatureChain<T> {
	private List<T> features;
	
	/**
	 * creates an empty feature chain.
	 */
	public DefaultFeatureChain() {
		// The initial list is immutable and empty until setFeatures replaces it.
		this.features = Collections.emptyList();
	}
	
	/**
	 * @return the features
	 */
	@Override
	public List<T> getFeatures() {
		return features;
	}
	
	/**
	 * sets the list of features sorted by priority to be processed and
	 * stores the feature chain.
	 *
	 * @param featureList the features to set
	 */
	public void setFeatures(List<T> featureList) {
		// A copy is sorted so that the caller's list is left unchanged, and it also works when
		// that list is immutable.
		final List<T> features = new ArrayList<T>(featureList);
		// Ascending order, so lower priority values come first, for example 0 comes before 10. The
		// sort is stable, so equal priorities keep their load order.
		Collections.sort(features, (f1,f2) -> Integer.compare(f1.priority(), f2.priority()));
		this.features = features;
	}
}
