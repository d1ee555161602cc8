package de.dfki.delight.feature;

/**
 * Bundles sink and source so one object can be handed to a generator and returned to a client.
 */
public interface EventStream<T> extends EventSink<T>, EventSource<T>, AutoCloseable {

    /**
     * AutoCloseable without a checked exception, so try-with-resources needs no catch.
     */
    public default void close() {
        /* do nothing by default */
    }

    /**
     * Only implementations that track completion report true here; the default never does.
     */
    public default boolean isClosed() {
        /*
         * Warning: defaults to false; override with these semantics: true iff the
         * connection was closed by the server (we should not try to push further
         * events!)
         */
        return false;
    }

}
