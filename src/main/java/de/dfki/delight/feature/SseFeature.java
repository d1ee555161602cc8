/*
 * Server-sent events support with a server half and a client half. On the server,
 * Backend.applyFeature matches a request to a handler method annotated with @SSE whose return type
 * accepts EventStream, calls it, and feeds that stream's generatorFn into an OutboundEventStream
 * that writes events to the async response. On the client, Client turns a call to an @SSE proxy
 * method returning EventStream into an SseEventSource on url/handler/method with the arguments as
 * query parameters, and wraps it in an InboundEventStream. Both halves take the element type from
 * the first generic argument of the EventStream return type, turned into a class by getRawType.
 */
package de.dfki.delight.feature;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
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

import java.io.InputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.sse.SseEventSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FeatureDescriptor(id = SseFeature.ID, runlevel = Integer.MAX_VALUE - 1000)
public class SseFeature implements Feature {

    private static final Logger LOG = LoggerFactory.getLogger(SseFeature.class);

    /**
     * Maps a reflective type to its class: a Class as is, a parameterized type to its raw class,
     * and a generic array to the array class of its component's raw class; type variables and
     * wildcards end in the exception.
     */
    private static Class<?> getRawType(java.lang.reflect.Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        } else if (t instanceof GenericArrayType) {
            // A zero-length array is built only to get its class; for List<String>[] the component
            // maps to List, giving List[].class.
            return java.lang.reflect.Array.newInstance(getRawType(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
        } else {
            throw new RuntimeException("Cannot handle type " + t + " in event streams");
        }
    }

    public static class Backend implements BackendFeature {

        @Inject
        protected RequestHandler requestHandler;

        @Inject
        protected HandlerMethodInvocationManager invocationManager;

        @Inject
        protected ParameterConversionManager parameterConversionManager;

        @Inject
        protected MethodAnalyzer methodAnalyzer;

        public static interface ContextKey {
        }

        public static interface Option {
        }

        public Backend() {
        }

        @Override
        public Class<? extends Feature> isPartOfFeature() {
            return SseFeature.class;
        }

        public RequestHandler getRequestHandler() {
            return requestHandler;
        }

        public HandlerMethodInvocationManager getInvocationManager() {
            return invocationManager;
        }

        public ParameterConversionManager getParameterConversionManager() {
            return parameterConversionManager;
        }

        public MethodAnalyzer getMethodAnalyzer() {
            return methodAnalyzer;
        }

        @Override
        @PostConstruct
        public void init() {
            LOG.info("init(), request handler={}, invocation manager={}", getRequestHandler(), getInvocationManager());
        }

        @Override
        @PreDestroy
        public void dispose() {
            // Nothing to do here
        }

        /**
         * Returns false when the request is not a Delight call or not an SSE handler, so other
         * features can take it; once the handler is invoked it returns true, even after an error.
         */
        @Override
        public boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception {

            /* find the right handler method */
            MethodCall methodCall = getRequestHandler().extractMethodCallFromRequest(request);

            if (methodCall == null) {
                /*
                 * method call could not be extracted, this is no Delight request
                 */
                return false;
            }

            // Lookup failures leave method null and fall through to the not-applicable branch.
            Method method = null;
            try {
                method = getInvocationManager().findJavaMethodToCall(methodCall);
            } catch (Exception e) {
                // ignore
            }

            SSE sseAnno = AnnotationUtils.getAnnotationRecursive(method, SSE.class);

            if ((method != null) && (sseAnno != null)) {
                // isAssignableFrom is true when the declared return type is EventStream or one of
                // its supertypes, such as EventSource or Object; a subtype such as
                // OutboundEventStream is skipped.
                if (!method.getReturnType().isAssignableFrom(EventStream.class)) {
                    LOG.trace("Method {} is annotated with @SSE but is not returning an EventStream. Skipping ...", method);
                    return false;
                }
                MethodSignature methodSignature = getMethodAnalyzer().analyzeMethod(method);
                try {
                    // The handler runs here; its EventStream is not read from, only its
                    // generatorFn is used as the producer.
                    ParameterValue returnValue = this.invocationManager.performCall(methodCall, true);
                    LOG.trace("Async call using: " + returnValue.getOriginalValue());
                    @SuppressWarnings("unchecked")
                    final EventStream<Object> eventStream = (EventStream<Object>) returnValue.getOriginalValue();
                    /* need to find the generic type arg of the method's return type */
                    ParameterizedType eventStreamType = (ParameterizedType) methodSignature.getReturnParameterInfo()
                            .getApiRepresentationType();
                    // The cast above throws ClassCastException for a raw EventStream return type,
                    // caught below; for EventStream<Integer> the element type is Integer, and
                    // getRawType gives Integer.class.
                    java.lang.reflect.Type streamElementType = eventStreamType.getActualTypeArguments()[0];
                    ParameterInfo elementParamInfo = new ParameterInfo();
                    elementParamInfo.setApiRepresentationClass(getRawType(streamElementType));
                    elementParamInfo.setApiRepresentationType(streamElementType);

                    // OutboundEventStream keeps the empty default close, so leaving this block
                    // does not end the stream; the generator keeps running on its async thread
                    // after start returns.
                    try (final OutboundEventStream outboundEventStream = new OutboundEventStream(request,
                            eventStream::generatorFn, elementParamInfo, getParameterConversionManager());) {
                        outboundEventStream.start();
                    }

                    return true;
                } catch (Throwable e) {
                    LOG.error("Error when handling server-sent event connection to {}", method, e);
                    return true;
                }

            } else {
                LOG.trace("Could not find appropriate handler method or missing @SEE annotation. Skipping ...");
                return false;
            }
        }

        @Override
        public String toString() {
            return asString();
        }
    }

    public static class Client implements ClientFeature {

        @Inject
        @EndPointUrl
        protected String url;

        @Inject
        protected ParameterConversionManager parameterConversionManager;

        @Inject
        protected DelightConfig config;

        /**
         * Built in init and closed and cleared in dispose; sendSseRequest needs init to have run.
         */
        private javax.ws.rs.client.Client webClient;

        public String getUrl() {
            return url;
        }

        public ParameterConversionManager getParameterConversionManager() {
            return parameterConversionManager;
        }

        public DelightConfig getConfig() {
            return config;
        }

        public javax.ws.rs.client.Client getWebClient() {
            return webClient;
        }

        public Client() {
        }

        @Override
        @PostConstruct
        public void init() {
            LOG.info("init(), url={}", getUrl());
            ClientBuilder builder = getConfig().getOption("client.builder", () -> {
                return ClientBuilder.newBuilder();
            });
            webClient = builder.build();
        }

        @Override
        @PreDestroy
        public void dispose() {
            LOG.info("dispose()");
            // The null check and reset make a second dispose, or one without init, do nothing.
            if (webClient != null) {
                webClient.close();
                webClient = null;
            }
        }

        @Override
        public Class<? extends Feature> isPartOfFeature() {
            return SseFeature.class;
        }

        public boolean canHandleApiCall(MethodSignature sig) {
            // Requires the return class to equal EventStream exactly, while Backend also accepts
            // EventStream's supertypes.
            return sig.hasAnnotation(SSE.class) && sig.getReturnParameterInfo().getApiRepresentationClass().equals(EventStream.class);
        }

        @Override
        public Object handleClientApiCall(Object proxy, String handlerName, MethodSignature methodSignature,
                Object[] parametersInApiRepresentationArray) throws Throwable {
            // Java proxies pass null for a no-argument method, so an empty array keeps
            // Arrays.asList below from failing.
            if (parametersInApiRepresentationArray == null) {
                parametersInApiRepresentationArray = new Object[0];
            }

            List<Object> parametersInApiRepresentation = Arrays.asList(parametersInApiRepresentationArray);

            ParameterizedType eventStreamType = (ParameterizedType) methodSignature.getReturnParameterInfo()
                    .getApiRepresentationType();
            java.lang.reflect.Type streamElementType = eventStreamType.getActualTypeArguments()[0];
            ParameterInfo elementParamInfo = new ParameterInfo();
            elementParamInfo.setApiRepresentationClass(getRawType(streamElementType));
            elementParamInfo.setApiRepresentationType(streamElementType);

            // sseAnno is dereferenced when sending, so this path relies on the @SSE annotation
            // that canHandleApiCall checks.
            SSE sseAnno = methodSignature.getAnnotation(SSE.class);

            List<ParameterValue> convertedMethodParameters = convertParametersToTransportRepresentation(methodSignature,
                    parametersInApiRepresentation);
            // The returned source is not yet open; InboundEventStream opens it on the first
            // startListening or pullEvent.
            SseEventSource eventSource = sendSseRequest(handlerName, methodSignature.getMethodName(),
                    convertedMethodParameters, sseAnno.autoReconnect());

            return new InboundEventStream<>(eventSource, elementParamInfo, getParameterConversionManager());
        }

        public List<ParameterValue> convertParametersToTransportRepresentation(MethodSignature methodSignature,
                List<Object> parametersInApiRepresentation) throws Exception {
            ParameterConversionManager pcm = getParameterConversionManager();
            /* convert parameter values to transport representation */
            return pcm.convertMethodParametersToTransportRepresentation(methodSignature, parametersInApiRepresentation);
        }

        public SseEventSource sendSseRequest(String handlerName, String methodName,
                List<ParameterValue> parametersInTransportRepresentation, long reconnectDelay) throws Exception {

            LOG.info("Sending SSE request: {}, handler name: {}, method: {}",
                    getUrl(), handlerName, methodName);

            // Each path call appends one segment, so the target is the endpoint url followed by
            // handlerName and then methodName.
            WebTarget endpoint = getWebClient().target(getUrl()).path(handlerName).path(methodName);

            for (ParameterValue v : parametersInTransportRepresentation) {
                Object value = v.getValue();
                // Query parameters cannot carry a stream, so such arguments are refused before any
                // request is built.
                if (value instanceof InputStream) {
                    throw new DelightException("InputStream parameters for Server-Sent Events not allowed");
                }
                // WebTarget is immutable and queryParam returns a new target, so the result must
                // be reassigned.
                endpoint = endpoint.queryParam(v.getParameterName(), value);
            }

            // reconnectDelay is read as seconds; with the @SSE default of 10 the source waits ten
            // seconds before reconnecting.
            return SseEventSource.target(endpoint).reconnectingEvery(reconnectDelay, TimeUnit.SECONDS).build();
        }

        @Override
        public String toString() {
            return asString();
        }
    }

    public SseFeature() {
    }

    /**
     * Referenced by the FeatureDescriptor on this class as the feature's id.
     */
    final static String ID = "sse";

    @Override
    public Class<? extends BackendFeature> forBackend() {
        return Backend.class;
    }

    @Override
    public Class<? extends ClientFeature> forClient() {
        return Client.class;
    }

    @Override
    public String toString() {
        return asString();
    }
}
