/*
 * Client side view of a server-sent event connection: each incoming event's text data is converted
 * by the ParameterConversionManager into the element type T that elementTypeInfo describes.
 * Callers either register callbacks and call startListening, so events go straight to the
 * listener, or call pullEvent, which subscribes an internal queue and polls it. Both paths share
 * the hasBeenStarted flag, so only the first of them to run subscribes to the SseEventSource and
 * opens it. Completion reported by the source sets isCompleted, which isClosed exposes.
 */
package de.dfki.delight.feature;

import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.ws.rs.sse.SseEventSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A subscribable event stream usable from a client
 */
public class InboundEventStream<T> implements EventStream<T> {
    private static final Logger LOG = LoggerFactory.getLogger(InboundEventStream.class);

    private SseEventSource eventSource;
    private Consumer<T> listener;
    private Consumer<Throwable> errorHandler = (ex) -> LOG.error("Error receiving events: ", ex);
    /**
     * Used when register is never called; like every handler built by makeCompletionHandler, it
     * reads isCompleted only when run, after the constructor has set it.
     */
    private Runnable completionHandler = makeCompletionHandler(() -> LOG.info(this + " has been completed"));

    private ParameterConversionManager parameterConversionManager;
    private ParameterInfo elementTypeInfo;

    /**
     * Unbounded, so put never waits for space; only the pullEvent path fills it.
     */
    private BlockingQueue<T> receivedEventQueue = new LinkedBlockingQueue<>();
    private AtomicBoolean hasBeenStarted;
    private AtomicBoolean isCompleted;

    public SseEventSource getEventSource() {
        return eventSource;
    }

    public ParameterConversionManager getParameterConversionManager() {
        return parameterConversionManager;
    }

    public ParameterInfo getElementTypeInfo() {
        return elementTypeInfo;
    }

    public AtomicBoolean hasBeenStarted() {
        return hasBeenStarted;
    }

    public InboundEventStream(SseEventSource source, ParameterInfo elementTypeInfo,
            ParameterConversionManager parameterConversionManager) {
        this.eventSource = source;
        this.elementTypeInfo = elementTypeInfo;
        this.parameterConversionManager = parameterConversionManager;
        hasBeenStarted = new AtomicBoolean(false);
        isCompleted = new AtomicBoolean(false);
    }

    /**
     * Wraps the callback so isCompleted is set before it runs, keeping isClosed accurate whatever
     * callback the caller supplies.
     */
    protected Runnable makeCompletionHandler(Runnable onCompleted) {
        return new Runnable() {
            public void run() {
                isCompleted.set(true);
                onCompleted.run();

            }
        };
    }

    @Override
    public void generatorFn(EventStream<T> stream) {
        throw new IllegalStateException("generatorFn");
    }

    /**
     * Wraps the raw event text as a transport value of the element type and converts it to its API
     * object.
     */
    protected T transformEventToApiRep(String eventRawData) {
        ParameterValue valueInTransportRepresentation = new ParameterValue(getElementTypeInfo(), eventRawData);
        Object apiRepresentation = getParameterConversionManager().convertToApiRepresentation(getElementTypeInfo(),
                valueInTransportRepresentation);
        // The cast to T is unchecked, so a converted value of another type is not caught here but
        // where the caller uses it as T.
        return (T) apiRepresentation;
    }

    @Override
    public void register(Consumer<T> listener, Consumer<Throwable> onError) {
        this.listener = listener;
        this.errorHandler = onError;
        // Completion still marks the stream closed, just with no caller callback.
        this.completionHandler = makeCompletionHandler(() -> {
        });
    }

    @Override
    public void register(Consumer<T> listener, Consumer<Throwable> onError, Runnable onCompleted) {
        this.listener = listener;
        this.errorHandler = onError;
        this.completionHandler = makeCompletionHandler(onCompleted);
    }

    @Override
    public synchronized void startListening() {
        LOG.debug("started to listen to events ({})", getEventSource());
        // getAndSet makes the check and the flag update one step, so a second call, or one after
        // pullEvent, only logs and returns.
        if (hasBeenStarted().getAndSet(true)) {
            LOG.debug("event stream already started", getEventSource());
            return;
        }
        isCompleted.set(false);
        // listener is read from the field on every event, while errorHandler and completionHandler
        // are captured here when subscribing, so register must come before this call for those two
        // to apply.
        getEventSource().register(inboundEvent -> {
            String data = inboundEvent.readData();
            LOG.trace("Read: " + data);
            listener.accept(transformEventToApiRep(data));
        }, errorHandler, completionHandler);
        getEventSource().open();
    }

    @Override
    public synchronized Optional<T> pullEvent(long timeout, TimeUnit unit) throws InterruptedException {
        LOG.debug("pullEvent(timeout={}, unit={})", timeout, unit);
        // Only the first call, and only if startListening has not run, subscribes the queue and
        // opens the source; later calls just poll.
        if (!hasBeenStarted.getAndSet(true)) {
            receivedEventQueue.clear();
            getEventSource().register(inboundEvent -> {
                String data = inboundEvent.readData();
                T apiObj = transformEventToApiRep(data);
                try {
                    receivedEventQueue.put(apiObj);
                } catch (InterruptedException e) {
                    // An interrupted put drops that event.
                    LOG.debug("putting an element to the event queue was interrupted ....");
                }
            } , errorHandler, completionHandler);
            getEventSource().open();
        }
        // poll returns null on timeout, giving an empty Optional; for example pullEvent(5,
        // TimeUnit.SECONDS) with nothing received in five seconds returns Optional.empty().
        return Optional.ofNullable(receivedEventQueue.poll(timeout, unit));
    }

    @Override
    public boolean isClosed() {
        // Set only by the completion handler; close does not set it.
        return isCompleted.get();
    }

    @Override
    public void close() {
        LOG.debug("closing event stream ({}), isOpen: {}", getEventSource(), getEventSource().isOpen());
        // Queued events are discarded before the source is closed.
        receivedEventQueue.clear();
        getEventSource().close();
    }

}
