/*
 * Builds a backend by binding a request handler, an invocation manager and a feature chain into a
 * child HK2 service locator of the Delight injector, then loads backend features into that chain.
 * Handlers are created or injected through a per-name child locator, validated by the invocation
 * manager and registered there. Incoming requests pass through the feature chain first and then go
 * to the servlet request handler, which also answers documentation queries. dispose() runs
 * @PreDestroy on registered handlers before shutting the locator down.
 */
package de.dfki.delight.server;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.common.NamedParameterHandlerMethodInvocationManager;
import de.dfki.delight.common.ValidationFinding;
import de.dfki.delight.di.HandlerNameInjectionResolver;
import de.dfki.delight.feature.Feature;
import de.dfki.delight.feature.FeatureLoader;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.MethodDescription;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.server.util.DIUtils;
import de.dfki.delight.transport.MethodCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Backend layer which is responsible for connecting the backend with the frontend. */
public class DelightBackend implements RequestHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DelightBackend.class);

  /**
   * Taken from the Delight instance at construction; it drives which invocation manager and
   * request handler are bound.
   */
  private final DelightConfig config;

  /**
   * Child locator created in the constructor; each handler-name locator built later is a child of
   * this one.
   */
  private final ServiceLocator injector;

  /**
   * Created before the binder so the same instance can be bound into the locator and filled by the
   * FeatureLoader.
   */
  private final BackendFeatureChain featureChain;

  /** We need to keep track of the added handlers so we can call @PreDestroy when disposing. */
  private final Collection<Object> addedHandlers = new LinkedList<>();

  /**
   * Resolved lazily from the locator on first use and cached afterwards.
   */
  private HandlerMethodInvocationManager handlerMethodInvocationManager;

  /**
   * Resolved lazily like the invocation manager; all request, extraction and documentation calls
   * delegate to it.
   */
  private RequestHandler servletRequestHandler;

  public DelightConfig getConfig() {
    return config;
  }

  protected ServiceLocator getInjector() {
    return injector;
  }

  protected BackendFeatureChain getFeatureChain() {
    return featureChain;
  }

  protected Collection<Object> getAddedHandlers() {
    return addedHandlers;
  }

  /**
   * Null binders in additionalModules are skipped; a missing servlet request handler class fails
   * fast with a DelightException before any locator exists.
   */
  public DelightBackend(final Delight delight, Binder... additionalModules)
      throws DelightException {
    config = delight.getConfig();

    featureChain = new BackendFeatureChain();

    if (getConfig().getServletRequestHandlerClass() == null) {
      throw new DelightException(
          "Bad configuration: " + "ServletRequestHandlerClass must be set for backends");
    }

    // Anonymous binder reads the config at the time the locator is configured; its bindings are
    // registered together with any additional modules.
    Binder backendBinder =
        new AbstractBinder() {
          @Override
          protected void configure() {
            // Precedence for the invocation manager: a configured instance, then a configured
            // class as singleton, otherwise NamedParameterHandlerMethodInvocationManager as
            // singleton.
            if (DelightBackend.this.getConfig().getHandlerMethodInvocationManager() != null) {
              bind(DelightBackend.this.getConfig().getHandlerMethodInvocationManager())
                  .to(HandlerMethodInvocationManager.class);
            } else if (DelightBackend.this.getConfig().getHandlerMethodInvocationManagerClass()
                != null) {
              bind(DelightBackend.this.getConfig().getHandlerMethodInvocationManagerClass())
                  .to(HandlerMethodInvocationManager.class)
                  .in(Singleton.class);
            } else {
              bind(NamedParameterHandlerMethodInvocationManager.class)
                  .to(HandlerMethodInvocationManager.class)
                  .in(Singleton.class);
            }

            if (DelightBackend.this.getConfig().getServletRequestHandlerClass() != null) {
              bind(DelightBackend.this.getConfig().getServletRequestHandlerClass())
                  .to(RequestHandler.class);
            }

            // Exposes this backend's feature chain so injected services share the instance that
            // handleRequest consults.
            bind(DelightBackend.this.getFeatureChain()).to(BackendFeatureChain.class);
          }
        };

    // The backend binder comes first, followed by the non-null additional binders in their given
    // order.
    ArrayList<Binder> modules = new ArrayList<Binder>();
    modules.add(backendBinder);
    if (additionalModules != null) {
      for (Binder am : additionalModules) {
        if (am != null) {
          modules.add(am);
        }
      }
    }

    // Must run before feature loading, since populateFeatureChain resolves features through this
    // locator.
    injector = DIUtils.createChildServiceLocator(this, delight.getInjector(), modules.toArray(new Binder[] {}));

    FeatureLoader featureLoader = new FeatureLoader(delight.getConfig());
    // Only features of type BACKEND are added to this chain.
    featureLoader.populateFeatureChain(injector, Feature.Type.BACKEND, featureChain);
  }

  public void dispose() {
    LOG.info("Disposing backend {}", this);
    for (Object handler : getAddedHandlers()) {
      getInjector().preDestroy(handler);
    }
    try {
      getInjector().shutdown();
      getFeatureChain().dispose();
    } catch (Exception e) {
      LOG.warn("Exceptions when disposing backend: ", e);
    }
  }

  /**
   * Synchronized so concurrent first calls resolve and cache a single service instance.
   */
  synchronized public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
    if (handlerMethodInvocationManager == null) {
      handlerMethodInvocationManager =
          getInjector().getService(HandlerMethodInvocationManager.class);
    }

    return handlerMethodInvocationManager;
  }

  synchronized public RequestHandler getServletRequestHandler() {
    if (servletRequestHandler == null) {
      servletRequestHandler = getInjector().getService(RequestHandler.class);
    }

    return servletRequestHandler;
  }

  protected ServiceLocator getHandlerNameAwareInjector(final String handlerName) {
    return DIUtils.createChildServiceLocator(new Object(), getInjector(), new AbstractBinder() {
          @Override
          public void configure() {
            bind(handlerName).to(String.class).named("HandlerName");

            bind(HandlerNameInjectionResolver.class)
                .to(new TypeLiteral<InjectionResolver<HandlerName>>() {})
                .in(Singleton.class);
          }
        });
  }

  public void addHandlerByClass(String handlerName, Class<?> handlerClass) throws Exception {
    LOG.info("addHandlerByClass(handlerName={}, handlerClass={})", handlerName, handlerClass);
    // Creating through the name-aware locator lets the new handler see its own name during
    // injection and post-construction.
    Object handler = getHandlerNameAwareInjector(handlerName).createAndInitialize(handlerClass);

    addHandler(handlerName, handler, false);
  }

  public void addHandlerByClass(Class<?> handlerClass) throws Exception {
    HandlerName handlerNameAnno =
        AnnotationUtils.getAnnotationRecursive(handlerClass, HandlerName.class);
    if (handlerNameAnno == null) {
      throw new RuntimeException("No HandlerName annotation for " + handlerClass);
    }

    String handlerName = handlerNameAnno.value();

    addHandlerByClass(handlerName, handlerClass);
  }

  public void addHandlerInstance(String handlerName, Object handlerInstance) throws Exception {
    LOG.info("addHandlerInstance(handlerName={}, handlerInstance={})", handlerName, handlerInstance);

    ServiceLocator injector = getHandlerNameAwareInjector(handlerName);
    // Injection precedes postConstruct so initialization code can rely on injected fields,
    // including the handler name.
    injector.inject(handlerInstance);
    injector.postConstruct(handlerInstance);

    addHandler(handlerName, handlerInstance, true);
  }

  /**
   * Validates the handler and registers it with the invocation manager only if accepted; accepted
   * handlers are also remembered for dispose().
   */
  protected void addHandler(String handlerName, Object handlerInstance, boolean passedAsInstance)
      throws Exception {
    boolean hasLethalFinding = false;
    boolean ignorePotentialProblems = getConfig().isIgnoreConfigurationProblems();

    List<ValidationFinding> findings =
        getHandlerMethodInvocationManager().validateHandler(handlerInstance);

    for (ValidationFinding f : findings) {
      // Any single lethal finding marks the whole handler as lethal.
      hasLethalFinding = hasLethalFinding || f.isLethal();
      if (ignorePotentialProblems) {
        LOG.warn("Handler '{}' has a potential problem: {}", handlerName, f.getText());
        LOG.warn("Ignoring these problems. Use ignoreConfigProblems(false) for strict mode.");
      } else {
        LOG.error("Handler '{}' has a potential problem: {}", handlerName, f.getText());
        LOG.error("Use ignoreConfigProblems(true) in config to ignore.");
      }
    }

    // With no findings the handler is added; with one non-lethal finding it is added only when
    // configuration problems are ignored; with any lethal finding it is never added.
    if (!hasLethalFinding && (findings.isEmpty() || ignorePotentialProblems)) {
      getHandlerMethodInvocationManager().addHandlerInstance(handlerName, handlerInstance);
    } else {
      LOG.error("Handler '{}' not added", handlerName);
      return;
    }

    // Reached only after successful registration, so rejected handlers are not passed to
    // preDestroy on dispose().
    addedHandlers.add(handlerInstance);
  }

  @Override
  public MethodCall extractMethodCallFromRequest(HttpServletRequest req) throws Exception {
    return getServletRequestHandler().extractMethodCallFromRequest(req);
  }

  @Override
  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    BackendFeatureChain featureChain = getFeatureChain();
    if (featureChain != null) {
      // A true result means a feature consumed the request, so the servlet request handler is not
      // called.
      if (featureChain.applyFeatures(request, response)) {

        return;
      }
    }

    getServletRequestHandler().handleRequest(request, response);
  }

  @Override
  public String getDocumentation(ContextualizedDocumentation.Context globalContext)
      throws Exception {
    return getServletRequestHandler().getDocumentation(globalContext);
  }

  @Override
  public List<MethodDescription> getHandlerInterfaceDescription(String handlerName)
      throws Exception {
    return getServletRequestHandler().getHandlerInterfaceDescription(handlerName);
  }
}
