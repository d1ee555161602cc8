package de.dfki.delight.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a |Feature| by its ID, handled paths and runlevel - as a complement for this class's simple name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeatureDescriptor {
	
	/**
	 * @return the id of this feature
	 */
	String id();
	
	/**
	 * @return an array of paths that requests have to match in order to be processed by the feature
	 */
	String[] paths() default {"/"};
	
	/**
	 * @return the runlevel of this feature; features with lower runlevels see requests first
	 */
	int runlevel() default 0;
}
