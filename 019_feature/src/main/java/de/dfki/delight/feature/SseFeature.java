/*
 * Pairs a server side and a client side for Server-Sent Events on methods marked with @SSE. On the
 * server, Backend picks out requests whose handler method carries the annotation and returns an
 * EventStream. It invokes that method and feeds the returned stream's generator into an
 * OutboundEventStream on the async request. On the client, Client turns a call on such a method
 * into an SSE request against the endpoint URL, with the arguments as query parameters, and
 * returns an InboundEventStream over a JAX-RS SseEventSource. The outer class only links the
 * feature to these two classes.
 */
package de.dfki.delight.feature;

import de.dfki.delight.annotation.EndPointUrl;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterConversionManager;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.RequestHandler;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.transport.MethodCall;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.sse.SseEventSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Server-Sent Events (SSE) feature allows a server to push events to a client.
 * In other words, the client receives a stream of events without having to
 * explicitly request them.
 */
@FeatureDescriptor(id = "sse", runlevel = 2147482647)
public class SseFeature implements Feature {

    private static final Logger LOG = LoggerFactory.getLogger(SseFeature.class);

    public static class Backend implements BackendFeature {

        @Inject
        protected RequestHandler requestHandler;

        @Inject
        protected HandlerMethodInvocationManager invocationManager;

        @Inject
        private ParameterConversionManager parameterConversionManager;

        @Inject
        private MethodAnalyzer methodAnalyzer;

        @Override
        public Class<? extends Feature> isPartOfFeature() {
            return SseFeature.class;
        }

        @PostConstruct
        public void init() {
            LOG.info("init()");
            LOG.info("using request handler: " + requestHandler);
            LOG.info("using invocation manager: " + invocationManager);
        }


        @Override
        public boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception {

            // A request that yields no method call is not one this feature serves, so it returns
            // false and leaves the request unhandled here.
            final MethodCall methodCall = requestHandler.extractMethodCallFromRequest(request);
            if (methodCall == null) {
                return false;
            }

            Method method = null;
            try {
                // Lookup failures are swallowed; method stays null and the request falls through below.
                method = invocationManager.findJavaMethodToCall(methodCall);
            } catch (Exception ex) {
            }
            // The annotation is looked up before method is checked for null. Both must be present
            // to go on.
            SSE sseAnno = AnnotationUtils.getAnnotationRecursive(method, SSE.class);
            if (method == null || sseAnno == null) {
                // not our case
                LOG.trace("Could not find appropriate handler method or missing @SEE annotation. Skipping ...");
                return false;
            }

            // Passes only when the declared return type is EventStream itself or a supertype of
            // it, such as Object.
            if (!method.getReturnType().isAssignableFrom(EventStream.class)) {
                return false;
            }
            // Analysed for its return parameter info, which becomes the type info for converting
            // each pushed event.
            MethodSignature methodSignature = methodAnalyzer.analyzeMethod(method);

            try {
                // Invokes the handler. The original value of its result is the EventStream whose
                // generatorFn produces the events.
                ParameterValue returnValue = invocationManager.performCall(methodCall);
                System.out.println("Async call using: " + returnValue.getOriginalValue());
                EventStream<Object> eventStream = (EventStream<Object>) returnValue.getOriginalValue();
                // The generator is the returned stream's generatorFn, passed as a method
                // reference. That stream produces the events, and OutboundEventStream converts and
                // writes them.
                try (OutboundEventStream outboundEventStream = new OutboundEventStream(request, eventStream::generatorFn, methodSignature.getReturnParameterInfo(), parameterConversionManager)) {
                    outboundEventStream.start();
                }

                // true marks the request as handled by this feature.
                return true;
            } catch (Throwable ex) {
                // Any failure, including one thrown while starting the async stream, is logged
                // with the method and reported as not handled.
                LOG.error("Error when handling server-sent event connection to " + method);
                return false;
            }

        }

        @Override
        public String toString() {
            return asString();
        }

        public interface Option {
        }

        public interface ContextKey {
        }
    }

    public static class Client implements ClientFeature {
        @Inject
        @EndPointUrl
        String url;

        @Inject
        ParameterConversionManager parameterConversionManager;

        public String getUrl() {
            return url;
        }

        public ParameterConversionManager getParameterConversionManager() {
            return parameterConversionManager;
        }

        @Override
        public Class<? extends Feature> isPartOfFeature() {
            return SseFeature.class;
        }

        public boolean canHandleApiCall(MethodSignature sig) {
            return sig.hasAnnotation(SSE.class)
                    && sig.getReturnParameterInfo().getApiRepresentationClass().equals(EventStream.class);
        }

        public Object handleClientApiCall(Object proxy, String handlerName, MethodSignature methodSignature, Object[] args)
                throws Throwable {
            // A proxy call on a method with no parameters passes null args. An empty array keeps
            // the conversion below the same for every call.
            if (args == null) {
                args = new Object[]{};
            }
            List<Object> parametersInApiRepresentation = Arrays.asList(args);
            // The element type is the first type argument of the declared return type; for
            // example, EventStream<String> gives String. The cast to Class below means it must be
            // a plain class.
            ParameterizedType eventStreamType = (ParameterizedType) methodSignature.getReturnParameterInfo().getApiRepresentationType();
            Type streamElementType = eventStreamType.getActualTypeArguments()[0];
            ParameterInfo elementParamInfo = new ParameterInfo();
            elementParamInfo.setApiRepresentationClass((Class) streamElementType);
            elementParamInfo.setApiRepresentationType(streamElementType);
            SSE sseAnno = methodSignature.getAnnotation(SSE.class);
            List<ParameterValue> convertedMethodParameters = convertParametersToTransportRepresentation(methodSignature, parametersInApiRepresentation);
            // The autoReconnect value of @SSE becomes the reconnect delay, in seconds.
            SseEventSource eventSource = sendSseRequest(handlerName, methodSignature.getMethodName(), convertedMethodParameters, sseAnno.autoReconnect());
            // Returned unopened. Events start to flow once the caller uses startListening or
            // pullEvent.
            return new InboundEventStream<>(eventSource, elementParamInfo, getParameterConversionManager());
        }

        /**
         * Delegates to the conversion manager. The returned values supply the names and values of
         * the query parameters.
         */
        public List<ParameterValue> convertParametersToTransportRepresentation(MethodSignature methodSignature, List<Object> parametersInApiRepresentation) throws Exception {
            ParameterConversionManager pcm = getParameterConversionManager();
            return pcm.convertMethodParametersToTransportRepresentation(methodSignature, parametersInApiRepresentation);
        }

        public SseEventSource sendSseRequest(String handlerName, String methodName,
                                             List<ParameterValue> parametersInTransportRepresentation, long reconnectDelay) {
            LOG.info("Sending SSE request: {}, handler name: {}, method: {}", getUrl(), handlerName, methodName);
            // A new JAX-RS client is built on each call. The endpoint URL is followed by the
            // handler name and the method name as path segments; for example, handler chat and
            // method events give url/chat/events. Each argument then becomes a query parameter,
            // such as n=5.
            WebTarget endpoint = ClientBuilder.newBuilder().build().target(getUrl()).path(handlerName).path(methodName);
            for (ParameterValue v : parametersInTransportRepresentation) {
                endpoint = endpoint.queryParam(v.getParameterName(), v.getValue());
            }
            // Built but not opened. InboundEventStream opens it on first use.
            return SseEventSource.target(endpoint).reconnectingEvery(reconnectDelay, TimeUnit.SECONDS).build();
        }

        @Override
        public String toString() {
            return asString();
        }
    }

    public Class<? extends BackendFeature> forBackend() {
        return Backend.class;
    }


    public Class<? extends ClientFeature> forClient() {
        return Client.class;
    }

    @Override
    public String toString() {
        return asString();
    }

}
