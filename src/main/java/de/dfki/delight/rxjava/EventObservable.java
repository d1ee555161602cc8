package de.dfki.delight.rxjava;

import de.dfki.delight.feature.EventStream;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Observable for events
 */
public class EventObservable {

    private static final Logger LOG = LoggerFactory.getLogger(EventObservable.class);

    /**
     * Creates a connectable observable from the given feature for receiving events
     *
     * @param inboundEventStream an event stream (feature) for receiving events
     * @param <T>            type of the received events
     * @return connectable observable
     */
    public static <T> ConnectableObservable<T> createFrom(EventStream<T> inboundEventStream) {
        // The emitter body runs once per upstream subscription; publish() makes that happen only
        // when the returned observable is connected, so the stream is registered and started then,
        // not at creation.
        final Observable<T> observable = Observable.<T>create(emitter -> {
            LOG.trace("Observable connected to {} ...", emitter);
            inboundEventStream.register(emitter::onNext, emitter::onError, emitter::onComplete);
            inboundEventStream.startListening();
        }).doOnDispose(() -> {
            LOG.trace("Observable disposed ...");
            // Disposing the connection closes the event stream, so a later connect registers on a
            // closed stream.
            inboundEventStream.close();
        });
        // Subscribers attached before connect() share the single registration.
        return observable.publish();
    }
}
