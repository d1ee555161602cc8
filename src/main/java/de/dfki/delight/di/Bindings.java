package de.dfki.delight.di;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * A functional interface that provides user defined bindings
 */
@FunctionalInterface
public interface Bindings {

    /**
     * Bindings that define nothing.
     */
    public static final Bindings NONE = binder -> {};

    /**
     * Called with the binder so user bindings can be added alongside the built-in ones.
     */
    void defineBindings(AbstractBinder binder);
}
