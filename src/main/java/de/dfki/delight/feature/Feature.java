package de.dfki.delight.feature;

/**
 * represents a component that can participate in request/response processing.
 */
public interface Feature {
	
	/**
	 * contains the different types of features
	 */
	public static enum Type {
		
		/**
		 * features that are temporal transmitted to the client
		 */
		CLIENT(ClientFeature.class),
		
		/**
		 * features that process on server
		 */
		BACKEND(BackendFeature.class);
		
		private Class<? extends Feature> baseClass;
		
		/**
		 * creates a new Features type
		 * @param cls base class of the new features
		 */
		Type(final Class<? extends Feature> cls) {
			this.baseClass = cls;
		}
		
		/**
		 * @return the base class of the features
		 */
		public Class<? extends Feature> getBaseClass() {
			return this.baseClass;
		}
	}
	
	/**
	 * @return this feature's descriptor annotation
	 */
	default FeatureDescriptor descriptor() {
		// Annotations are looked up on the runtime class, so a subclass without its own
		// FeatureDescriptor only sees an inherited one if the annotation were @Inherited, and this
		// one is not.
		return getClass().getAnnotation(FeatureDescriptor.class);
	}
	
	/**
	 * @return the id of this feature
	 */
	default String id() {
		final FeatureDescriptor descriptor = descriptor();
		if (descriptor == null) {
			// A null id is possible without a descriptor; FeatureLoader rejects such features when
			// it loads them.
			return null;
		}
		return descriptor.id();
	}
	
	/**
	 * @return the priority of this feature
	 */
	default int priority() {
		final FeatureDescriptor descriptor = descriptor();
		if (descriptor == null) {
			return 0;
		}
		return descriptor.runlevel();
	}
	
	/**
	 * @return the URL paths that this feature wants to see requests from
	 */
	default String[] paths() {
		final FeatureDescriptor descriptor = descriptor();
		if (descriptor == null) {
			// Callers such as matchesPath iterate over the result, so a feature without a
			// descriptor breaks them.
			return null;
		}
		return descriptor.paths();
	}
	
	/**
	 * checks if this instance is subclass from BackendFeature.
	 * @return class of this instance that represents BackendFeature
	 * @throws UnsupportedOperationException if feature cant be cast to BackendFeature
	 */
	default Class<? extends BackendFeature> forBackend() {
		try {
			return getClass().asSubclass(BackendFeature.class);
		} catch (ClassCastException e) {
			// Backend support is mandatory: a feature that is not a BackendFeature makes backend
			// chain loading fail.
			throw new UnsupportedOperationException("must return backend implementation classname for this feature");
		}
	}
	
	/**
	 * checks if this instance is a subclass from ClientFeature
	 * @return class of this instance that represents ClientFeature
	 */
	default Class<? extends ClientFeature> forClient() {
		try {
			return getClass().asSubclass(ClientFeature.class);
		} catch (ClassCastException e) {
			// Client support is optional and null signals that it is absent; FeatureLoader then
			// leaves this feature out of the client chain.
			return null;
		}
	}

	/**
	 * Called once the feature is created and injected.
	 */
	default void init() {
	}

	/**
	 * Called when the feature chain holding this feature is disposed.
	 */
	default void dispose() {
	}

	/**
	 * @return a readable description of this feature
	 */
	default String asString() {
		return getClass().getSimpleName() + " [id=" + id() + ", runlevel=" + priority() + ", paths="
				+ java.util.Arrays.toString(paths()) + "]";
	}
}
