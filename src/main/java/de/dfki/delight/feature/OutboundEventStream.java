/*
 * Server side of a server-sent event connection: the constructor puts the request into async mode,
 * and start sets the event-stream response headers, registers a listener that marks the stream
 * closed on timeout, error or completion, and runs the generator on a container thread with this
 * stream as its argument. Each pushEvent converts its object to transport form through the
 * ParameterConversionManager, wraps it in a WritableEntity and writes it to the response output
 * stream with OutboundEventWriter. The volatile isClosed flag, shared by the listener, pushEvent
 * and the generator thread, stops further pushes and decides whether the request still needs
 * completing.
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

/**
 * An event stream usable from the server
 */
public class OutboundEventStream implements EventStream<Object> {

    public static final Logger LOG = LoggerFactory.getLogger(OutboundEventStream.class);

    private AsyncContext context;
    private final Consumer<EventStream<Object>> eventGenerator;
    private final ParameterInfo eventTypeInfo;
    private final ParameterConversionManager parameterConversionManager;
    /**
     * Written from the container's listener threads and read by the generator thread, so it is
     * volatile.
     */
    private volatile boolean isClosed;

    public OutboundEventStream(HttpServletRequest req, // raw request
            Consumer<EventStream<Object>> generatorFn, // the handler's method to call for producing the sse
            ParameterInfo eventTypeInfo,
            ParameterConversionManager parameterConversionManager) {
        // startAsync throws IllegalStateException if the servlet or a filter in the chain does not
        // support async processing.
        this.context = req.startAsync();
        this.eventGenerator = generatorFn;
        this.eventTypeInfo = eventTypeInfo;
        this.parameterConversionManager = parameterConversionManager;
        isClosed = false;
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

    /**
     * The generator is held in eventGenerator and run by start instead.
     */
    @Override
    public void generatorFn(EventStream<Object> stream) {
        // do nothing for outbound ones
    }

    public ParameterConversionManager getParameterConversionManager() {
        return parameterConversionManager;
    }

    public void pushEvent(Object event) {
        LOG.trace("pushEvent(event={})", event);
        // Generators should check isClosed before pushing, since a push after a timeout, error,
        // completion or failed write throws here.
        if(isClosed) {
            throw new IllegalStateException("Event stream already closed.");
        }
        ParameterValue eventTransportRepresentation = parameterConversionManager.convertToTransportRepresentation(getEventTypeInfo(),event);
        WritableEntity writableEntity = WritableEntityFactory.createFrom(eventTransportRepresentation);
        OutboundEventWriter writer = new OutboundEventWriter();
        try {
            LOG.trace("sending: " + eventTransportRepresentation.getValue());
            LOG.trace("writing with: " + writableEntity);
            // Any failure, such as an IOException from a disconnected client, marks the stream
            // closed and completes the request, so the next push throws instead of writing.
            writer.writeTo(
writableEntity,getContext().getResponse().getOutputStream());
        } catch (Exception e) {
            LOG.debug("Current request context closed: " + e.getMessage());
            isClosed = true;
            // Nothing else ends the async request after a failed write.
            getContext().complete();
        }
    }

    /**
     * Headers must be set before the first write commits the response, which start ensures by
     * calling this first.
     */
    public void open() {
        final HttpServletResponse response = (HttpServletResponse) this.getContext().getResponse();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
    }

    /**
     * The listener is added before the generator starts, so a timeout or error during generation
     * is already visible to pushEvent.
     */
    public void start() {
        this.open();
        this.getContext().addListener(new AsyncListener() {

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
        
        // AsyncContext.start hands the Runnable to a container thread and returns at once, so the
        // servlet thread is freed while events keep flowing.
        this.getContext().start(() -> {
            try {
                getEventGenerator().accept(this);
            } finally {
                // Completes only if the container has not already ended the request; completing
                // twice would fail. A throwing generator completes the request too.
                if (!isClosed) {
                    this.getContext().complete();
                }
            }
        });
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

}
