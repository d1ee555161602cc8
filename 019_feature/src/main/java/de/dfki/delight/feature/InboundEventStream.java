/*
 * Turns a JAX-RS SSE client source into typed events, delivered either by push to a registered
 * listener or by pulling from an internal queue. The data string of each raw event is converted to
 * the element type through the conversion manager. The first of startListening or pullEvent to run
 * registers handlers on the source and opens it. The hasBeenStarted flag then stops the other from
 * registering, so one stream serves only one of the two modes. Completion reported by the source
 * sets the flag that isClosed reads.
 */
package de.dfki.delight.feature;

import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.ws.rs.sse.InboundSseEvent;
import javax.ws.rs.sse.SseEventSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for a {@link SseEventSource} that pushes events through the
 * invocation of a Consumer.
 */
public class InboundEventStream<T> implements EventStream<T> {

    private static final Logger LOG = LoggerFactory.getLogger(InboundEventStream.class);

    private SseEventSource eventSource;
    private Consumer<T> listener;
    /**
     * Used until register replaces it. It is handed to the source when listening starts, so a
     * register call after that point does not change which error handler the source calls.
     */
    private Consumer<Throwable> errorHandler = ex -> LOG.error("Error receiving events: ", ex);

    /**
     * The default completion handler only logs, but like every handler built by
     * makeCompletionHandler it first marks the stream completed.
     */
    private Runnable completionHandler = makeCompletionHandler(() -> LOG.info(this + " has been completed"));
    private ParameterConversionManager parameterConversionManager;
    private ParameterInfo elementTypeInfo;
    /**
     * Unbounded, so a put from the source's thread does not wait for space. It is filled only in
     * pull mode.
     */
    private BlockingQueue<Object> receivedEventQueue = new LinkedBlockingQueue<>();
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

    public InboundEventStream(SseEventSource source, ParameterInfo elementTypeInfo, ParameterConversionManager parameterConversionManager) {
        this.eventSource = source;
        this.elementTypeInfo = elementTypeInfo;
        this.parameterConversionManager = parameterConversionManager;
        this.hasBeenStarted = new AtomicBoolean(false);
        this.isCompleted = new AtomicBoolean(false);
    }

    /**
     * Wraps the caller's callback so that completion sets isCompleted before the callback runs,
     * which is what isClosed reports.
     */
    protected Runnable makeCompletionHandler(Runnable onCompleted) {
        return new Runnable() {
            @Override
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
     * Pairs the raw data string with the element type info as a transport value and asks the
     * conversion manager for the API object. The cast to T is unchecked.
     */
    protected T transformEventToApiRep(String eventRawData) {
        ParameterValue valueInTransportRepresentation = new ParameterValue(getElementTypeInfo(), eventRawData);
        Object apiRepresentation = getParameterConversionManager().convertToApiRepresentation(getElementTypeInfo(), valueInTransportRepresentation);
        return (T) apiRepresentation;
    }

    /**
     * Must be called before startListening, because the error and completion handlers are passed
     * to the source at that point, while the listener field is read again on each event.
     */
    @Override
    public void register(Consumer<T> listener, Consumer<Throwable> onError) {
        this.listener = listener;
        this.errorHandler = onError;
        // No completion callback is given, so completion only sets isCompleted.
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
        // getAndSet lets only the first call through, whether that call came from here or from
        // pullEvent.
        if (hasBeenStarted().getAndSet(true)) {
            LOG.debug("event stream already started", getEventSource());
            return;
        }
        this.isCompleted.set(false);
        getEventSource().register((InboundSseEvent inboundEvent) -> {
            String data = inboundEvent.readData();
            System.out.println("Read: " + data);
            listener.accept(transformEventToApiRep(data));
        }, errorHandler, completionHandler);

        getEventSource().open();
    }

    @Override
    public synchronized T pullEvent(long timeout, TimeUnit unit) throws InterruptedException {
        LOG.debug("pullEvent(timeout={}, unit={})", timeout, unit);
        // The first pull starts the source in queue mode, and later pulls only wait on the queue.
        // If startListening ran first, events go to the listener and the queue stays empty.
        if (!hasBeenStarted.getAndSet(true)) {
            receivedEventQueue.clear();
            getEventSource().register((InboundSseEvent inboundEvent) -> {
                String data = inboundEvent.readData();
                T apiObj = transformEventToApiRep(data);
                try {
                    receivedEventQueue.put(apiObj);
                } catch (InterruptedException e) {
                    // An interrupt drops that event after logging it.
                    LOG.debug("putting an element to the event queue was interrupted ....");
                }
            }, errorHandler, completionHandler);
            getEventSource().open();
        }
        // Returns null when nothing arrives within the timeout, for example after 5 SECONDS with
        // an empty queue.
        return (T) receivedEventQueue.poll(timeout, unit);
    }

    @Override
    public boolean isClosed() {
        // Turns true only through the completion handler; close() does not set it.
        return isCompleted.get();
    }

    @Override
    public void close() {
        LOG.debug("closing event stream ({}), isOpen: {}", getEventSource(), getEventSource().isOpen());
        // Pending pulled events are discarded. hasBeenStarted stays set, so a later pull does not
        // register with the source again.
        receivedEventQueue.clear();
        getEventSource().close();
    }

}
