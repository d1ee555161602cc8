/*
 * Streams events from a server-side generator to an HTTP client as a text/event-stream response on
 * an asynchronous servlet request. Construction puts the request into async mode. start() sets the
 * SSE response headers, registers a listener that marks the stream closed on timeout, error or
 * completion, and then runs the generator on a container thread with this object as its sink. The
 * generator calls pushEvent for each event, which converts the event to its transport
 * representation and writes it to the response. The shared isClosed flag stops pushes once the
 * request has ended and decides whether start must complete the request itself.
 */
package de.dfki.delight.feature;

import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.server.WritableEntity;
import de.dfki.delight.server.WritableEntityFactory;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundEventStream implements EventStream<Object> {

    public static final Logger LOG = LoggerFactory.getLogger(OutboundEventStream.class);
    /**
     * Obtained from startAsync in the constructor. The response and its output stream are taken
     * from it on every push.
     */
    private AsyncContext context;
    private final Consumer<EventStream<Object>> eventGenerator;
    /**
     * Type info handed to the conversion manager for every pushed event.
     */
    private final ParameterInfo eventTypeInfo;
    private final ParameterConversionManager parameterConversionManager;

    public OutboundEventStream(HttpServletRequest req, Consumer<EventStream<Object>> generatorFn, ParameterInfo eventTypeInfo, ParameterConversionManager parameterConversionManager) {
        // Puts the request into async mode, so the request must support async processing.
        this.context = req.startAsync();
        this.eventGenerator = generatorFn;
        this.eventTypeInfo = eventTypeInfo;
        this.parameterConversionManager = parameterConversionManager;
        this.isClosed = false;
    }


    public AsyncContext getContext() {
        return context;
    }

    public Consumer<EventStream<Object>> getEventGenerator() {
        return eventGenerator;
    }

    public ParameterInfo getEventTypeInfo() {
        return eventTypeInfo;
    }

    public ParameterConversionManager getParameterConversionManager() {
        return parameterConversionManager;
    }

    @Override
    public void pushEvent(Object event) {
        LOG.trace("pushEvent(event={})", event);
        // Events pushed after the client disconnected, the request timed out or the request
        // completed are dropped without any error.
        if (isClosed) {
            return;
        }
        // Each event is converted on its own and then wrapped as a writable entity, which
        // OutboundEventWriter serialises onto the response stream.
        ParameterValue eventTransportRepresentation = parameterConversionManager.convertToTransportRepresentation(getEventTypeInfo(), event);
        WritableEntity writableEntity = WritableEntityFactory.createFrom(eventTransportRepresentation);
        OutboundEventWriter writer = new OutboundEventWriter();
        try {
            System.out.println("sending: " + eventTransportRepresentation.getValue());
            System.out.println("writing with: " + writableEntity);
            writer.writeTo(writableEntity, getContext().getResponse().getOutputStream());
        } catch (Exception e) {
            LOG.debug("Current request context closed: " + e.getMessage());
            // Any write failure is taken as a disconnected client and ends the stream for all
            // later pushes, and the async request with it.
            isClosed = true;
            getContext().complete();
        }

    }

    /**
     * Left empty here, because the generator passed to the constructor is what produces the
     * events.
     */
    @Override
    public void generatorFn(EventStream<Object> stream) {

    }

    /**
     * Sets only the status and headers. start calls it before the generator can write anything,
     * since headers cannot change once the response is committed.
     */
    public void open() {
        HttpServletResponse response = (HttpServletResponse) getContext().getResponse();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
    }

    /**
     * Written from container listener threads and read from the generator thread, so it is
     * volatile.
     */
    private volatile boolean isClosed;

    public void start() {
        open();
        // The listener is added before the generator starts, so a timeout or error during
        // generation stops any further pushes.
        getContext().addListener(new AsyncListener() {

            @Override
            public void onTimeout(AsyncEvent event) throws IOException {
                LOG.debug("request timed out: {}", event.getSuppliedRequest());
                isClosed = true;
            }

            @Override
            public void onStartAsync(AsyncEvent event) throws IOException {
                LOG.debug("request started: {}", event.getSuppliedRequest());
            }

            @Override
            public void onError(AsyncEvent event) throws IOException {
                LOG.debug("request had errors: {}", event.getSuppliedRequest());
                isClosed = true;
            }

            @Override
            public void onComplete(AsyncEvent event) throws IOException {
                LOG.debug("request completed: {}", event.getSuppliedRequest());
                isClosed = true;
            }
        });
        // context.start runs the generator on a container thread, so start returns without waiting
        // for the events to be produced.
        getContext().start(() -> {
            try {
                getEventGenerator().accept(this);
            } finally {
                // Completes the request only if no listener or failed write already ended it,
                // which keeps complete from being called twice, also when the generator throws.
                if (!isClosed) {
                    getContext().complete();
                }
            }
        });
    }

    @Override
    public boolean isClosed() {
        // True after a failed write, or after any async timeout, error or completion.
        return isClosed;
    }

}
