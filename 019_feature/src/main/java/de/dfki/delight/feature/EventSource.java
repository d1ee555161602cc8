package de.dfki.delight.feature;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * An event source which emits events.
 */
public interface EventSource<T> {

    /**
     * Waits for and returns the next event. This method is intended for allowing
     * users to poll events that have not been pushed by the event source.
     *
     * @return an event emitted by the event source
     */
    public default T pullEvent() throws InterruptedException {
        // The no-argument form waits at most ten minutes, so it can return null just like the
        // timed form when nothing arrives.
        return pullEvent(10, TimeUnit.MINUTES);
    }

    /**
     * Waits the given timeout for an event.
     *
     * @param timeout the amount of time to wait for the event
     * @param unit    the unit of the timeout
     * @return an event or null when the timeout expired and no event has been received.
     */
    public default T pullEvent(long timeout, TimeUnit unit) throws InterruptedException {
        // Each default throws, so an implementation must override every operation it supports;
        // calls to the rest fail at runtime.
        throw new IllegalStateException("pullEvent");
    }

    /**
     * Registers event handler and error handler functions for the event source.
     *
     * @param listener the event handler function.
     * @param onError  the error handler function might get called by the event source when
     *                 it executes the Consumer push method.
     */
    public default void register(Consumer<T> listener, Consumer<Throwable> onError) {
        // Handlers registered here take effect only once listening starts, so register before
        // calling startListening.
        throw new IllegalStateException("register");
    }

    /**
     * Registers an event handler, and error handler and a new completion event handler.
     *
     * @param listener    the event handler function.
     * @param onError     the error handler function might get called by the event source when
     *                    it executes the Consumer push method.
     * @param onCompleted the completion event handler function is called when the event source completes
     *                    without an error.
     * @see #register(Consumer, Consumer)
     */
    public default void register(Consumer<T> listener, Consumer<Throwable> onError, Runnable onCompleted) {
        throw new IllegalStateException("register");
    }

    /**
     * Triggers event listening for the configured event source.
     */
    default void startListening() {
        // Events are pushed to the registered listener only after this call.
        throw new IllegalStateException("startListening");
    }

}
