/*
 * Gives pull and listener access to incoming events; every default throws IllegalStateException
 * naming its method, so an implementer overrides only the access styles it supports.
 */
package de.dfki.delight.feature;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface EventSource<T> {

    public default Optional<T> pullEvent() throws InterruptedException {
        // Delegates to the timed overload with a ten minute wait, so it throws too unless that
        // overload is overridden.
        return pullEvent(10, TimeUnit.MINUTES);
    }

    public default Optional<T> pullEvent(long timeout, TimeUnit unit) throws InterruptedException {
        throw new IllegalStateException("pullEvent");
    }

    public default void register(Consumer<T> listener, Consumer<Throwable> onError) {
        throw new IllegalStateException("register");
    }

    public default void register(Consumer<T> listener, Consumer<Throwable> onError, Runnable onCompleted) {
        throw new IllegalStateException("register");
    }

    public default void startListening() {
        throw new IllegalStateException("startListening");
    }

}
