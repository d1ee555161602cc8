/*
 * Receives a stream to generate events into; pushEvent throws unless overridden.
 */
package de.dfki.delight.feature;

@FunctionalInterface
public interface EventSink<T> {
    public void generatorFn(EventStream<T> stream);

    public default void pushEvent(T event) {
        throw new IllegalStateException("pushEvent");
    }
}
