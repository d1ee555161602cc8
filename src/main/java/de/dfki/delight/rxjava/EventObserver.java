package de.dfki.delight.rxjava;

import de.dfki.delight.feature.EventStream;

import io.reactivex.observers.DisposableObserver;

/**
 * An Observer for events
 */
public class EventObserver {
    /**
     * Creates an observer connected to the given feature for sending events
     *
     * @param <T>             type of the sent events
     * @param outboundEventStream an event stream (feature) for sending events
     * @return observer
     */
    public static <T> DisposableObserver<T> createFrom(EventStream<T> outboundEventStream) {
        return new DisposableObserver<T>() {
            @Override
            public void onNext(T t) {
                // Events arriving after the stream is closed are dropped instead of pushed.
                if (!outboundEventStream.isClosed())
                    outboundEventStream.pushEvent(t);
            }

            @Override
            public void onError(Throwable e) {
                // errors are ignored
            }

            @Override
            public void onComplete() {
                // Completion of the source closes the outbound stream; errors leave it open.
                outboundEventStream.close();
            }
        };
    }
}
