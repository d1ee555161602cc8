package de.dfki.delight.client;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.EndPointUrl;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.di.EndPointUrlInjectionResolver;
import de.dfki.delight.di.HandlerNameInjectionResolver;
import de.dfki.delight.feature.Feature;
import de.dfki.delight.feature.FeatureLoader;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.server.util.ClassLoaderUtil;
import de.dfki.delight.server.util.DIUtils;
import de.dfki.delight.transport.MethodCallSender;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Singleton;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client bound to one endpoint URL; each usingApi call adds a child injector that is shut down
 * when the client is disposed.
 */
public class DelightClient implements AutoCloseable {

  private static final Logger    LOG               = LoggerFactory.getLogger(DelightClient.class);

  private final Delight          delight;

  private final ServiceLocator   injector;
  private final String           endpointUrl;

  private final List<ServiceLocator> additionalInjectors = new LinkedList<ServiceLocator>();
  
  

  private final ClientFeatureChain featureChain;
  

  public DelightClient(Delight delight, final String endpointUrl) {
    this.delight = delight;
    this.endpointUrl = endpointUrl;
    
    this.featureChain = new ClientFeatureChain();


    Binder clientBinder = new AbstractBinder() {        
      protected void configure() {
        bind(DelightClient.this).to(DelightClient.class);
        bind(featureChain).to(ClientFeatureChain.class);
        
        bind(endpointUrl).to(String.class).named(EndPointUrl.NAME);

        // this is needed to support @EndPointUrl injections without naming
        bind(EndPointUrlInjectionResolver.class).to(
            new TypeLiteral<InjectionResolver<EndPointUrl>>() {
            }
            ).in(Singleton.class);


      }  
    };

    // Child of the Delight injector, so client bindings add to the shared ones for this endpoint
    // only.
    this.injector = DIUtils.createChildServiceLocator(this, delight.getInjector(), clientBinder);

    FeatureLoader featureLoader = new FeatureLoader(delight.getConfig());
    try {
      // Features are built through the client injector, so they can receive the endpoint URL and
      // this client by injection.
      featureLoader.populateFeatureChain(getInjector(), Feature.Type.CLIENT, featureChain);
    } catch (DelightException e) {
      throw new RuntimeException("Error creating feature chain for client connecting to " + endpointUrl, e);
    }
  
        
    
  }
  
  public void dispose() {
	   
	  // Child injectors are shut down before their parent; any failure is logged and stops the
	  // remaining steps.
	  try {
			getAdditionalInjectors().forEach(l -> l.shutdown());
			getInjector().shutdown();
			featureChain.dispose();
	  } catch (Exception e) {
	    LOG.error("Error disposing {}", this, e);
	  } 
  }
  
  @Override
  public void close() throws Exception {
    dispose();
  }

  protected Delight getDelight() {
    return delight;
  }

  public DelightConfig getConfig() {
    return getDelight().getConfig();
  }

  public String getEndpointUrl() {
    return endpointUrl;
  }


  protected List<ServiceLocator> getAdditionalInjectors() {
    return additionalInjectors;
  }

  protected ServiceLocator getInjector() {
    return injector;
  }

  /**
   * Creates a client for a remote API in the most simple way possible. The
   * handler name of the supplied Class is determined by a @HandlerName
   * annotation, the proxy is automatically generated and no parameters are
   * passed to the constructor.
   * 
   * @param apiClass Interface or class of the server API
   * @return a type safe API object for communication with the server
   */
  public <API> API usingApi(Class<API> apiClass) {
    try {
      // The annotation is looked up recursively, so it may sit on a supertype rather than on
      // apiClass itself.
      HandlerName handlerNameAnno = AnnotationUtils.getAnnotationRecursive(apiClass, HandlerName.class);
      if (handlerNameAnno == null) {
        throw new DelightException("No HandlerName annotation for "+apiClass);
      }
      String handlerName = handlerNameAnno.value();
      return usingApi(handlerName, apiClass);
    } catch (DelightException e) {
      throw new RuntimeException(
          "Could not add handler by class with automatic handler name", e);
    }
  }

  /**
   * Creates a client for a remote API in the most simple way possible. The
   * proxy is automatically generated and no parameters are passed to the
   * constructor.
   * 
   * @param handlerName Handler name of the remote API
   * @param apiClass Interface or class of the server API
   * @return a type safe API object for communication with the server
   */
  public <API> API usingApi(String handlerName, Class<API> apiClass) {
    return usingApi(handlerName, apiClass, new Class<?>[0], new Object[0]);
  }

  /**
   * 
   * Creates a client for a remote API. Uses automatically generated proxy
   * code and the context class loader.
   */
  public <API> API usingApi(String handlerName, Class<API> apiClass, Class<?>[] parameterTypes, Object[] baseCtorArgs) {
    return usingApi(handlerName, apiClass, parameterTypes, baseCtorArgs, ClassLoaderUtil.getContextClassLoader());
  }

  /**
   * Creates a client for a remote API. 
   * Note that this call could be expensive if the delight classproxy library is used to create the client. 
   * You should cache & reuse the result of this method if possible.
   * 
   * @param handlerName Handler name of the remote API
   * @param classLoader ClassLoader where the proxy handler gets created
   * @return Type safe API handler object for communication with the server
   */
  
  public <API> API usingApi(final String handlerName, final Class<API> apiClass, final Class<?>[] parameterTypes,
      final Object[] baseCtorArgs, final ClassLoader classLoader) {
    
    ProxyGenCall proxyGenerationCall;
    // Interfaces use the JDK dynamic proxy; concrete classes need the optional class proxy
    // library, reached by reflection so it is not a compile-time dependency.
    if (apiClass.isInterface()) {
      proxyGenerationCall = new ProxyGenCall() {
       
        @Override
        public Object createProxy(InvocationHandler ih) {
          return Proxy.newProxyInstance(classLoader, new Class[] { apiClass }, ih);
        }
      };

    }
    else {
      proxyGenerationCall = new ProxyGenCall() {
        
        @Override
        public Object createProxy(InvocationHandler invocationHandler) throws Exception {
          Class<?> classProxy = null;
          try {
            classProxy = Class.forName("de.dfki.xmlrpc.classproxy.ClassProxy");
          } catch (ClassNotFoundException e) {
             throw new DelightException("Class proxy support not found in classpath. Please add artifact 'dfki.km.delight:class-proxy-support' to your Maven dependencies");
          }

          // Static method, hence the null target; parameterTypes and baseCtorArgs choose and feed
          // the superclass constructor of the generated class.
          Method createMethod = classProxy.getMethod("createProxy", Class.class, InvocationHandler.class, Class[].class, Object[].class);
          return createMethod.invoke(null, apiClass, invocationHandler, parameterTypes, baseCtorArgs);
        }
      };
    }
    
    return usingApi(handlerName, apiClass, classLoader, proxyGenerationCall);
    
  }
  
  private static interface ProxyGenCall {
    public Object createProxy(InvocationHandler handler) throws Exception;
    
  }
   
  protected <API> API usingApi(final String handlerName, final Class<API> apiClass, final ClassLoader classLoader,
      ProxyGenCall proxyGenCall) {

    // create injector with @HandlerName bound to the handlerName parameter
    Binder handlerNameBinder = new AbstractBinder() {
        
      protected void configure() {
      	// Name must match what the HandlerName injection resolver looks up, or the handler's
      	// handler name stays unset.
      	bind(handlerName).to(String.class).named("HandlerName");

        // this is needed to support @HandlerName injections without naming
        bind(HandlerNameInjectionResolver.class).to(
            new TypeLiteral<InjectionResolver<HandlerName>>() {
            }
                ).in(Singleton.class);


      }  
    };

    // The same owner token is used for both child injectors created for this API.
    final Object injectorOwnerToken = new Object();
    final ServiceLocator handlerNameInjector = DIUtils.createChildServiceLocator(injectorOwnerToken, getInjector(), handlerNameBinder);

    
    Binder senderBinder = new AbstractBinder() {
        
      protected void configure() {
        // check if a callsender provider has been set -> use that if present, otherwise use the callsender class the user has set    
        Supplier<? extends  MethodCallSender> callSenderProvider = getConfig().getMethodCallSenderProvider();
        // A configured provider takes precedence over the configured sender class; it gets its own
        // injections once, here, before any sender is produced.
        if (callSenderProvider != null) {
          handlerNameInjector.inject(callSenderProvider);
          Factory<MethodCallSender> f = new Factory<MethodCallSender>() {

            @Override

            public MethodCallSender provide() {
              // Bound through a factory without a scope, so each lookup may call the provider
              // again; the factory releases nothing on dispose.
              return callSenderProvider.get();
            }

            @Override
            public void dispose(MethodCallSender instance) {
            }
          };

          bindFactory(f).to(MethodCallSender.class);
        }
        else {
          bind(getConfig().getMethodCallSenderClass()).to(MethodCallSender.class).in(Singleton.class);
        }
        
        Class<? extends InvocationHandler> invocationHandlerClass = getConfig().getApiInvocationHandlerClass();
        // Singleton within this per-API injector, so each usingApi call gets its own handler
        // carrying its own handler name.
        bind(invocationHandlerClass).to(InvocationHandler.class).in(Singleton.class);
             
      }
    };
    
    
    
    ServiceLocator injector = DIUtils.createChildServiceLocator(injectorOwnerToken, handlerNameInjector, senderBinder);

    // Kept so dispose can shut it down; every call adds one, which is why the result should be
    // cached and reused.
    getAdditionalInjectors().add(injector);

    
    InvocationHandler invocationHandler = injector.getService(InvocationHandler.class);

    Object apiClient;
    try {
      apiClient = proxyGenCall.createProxy(invocationHandler);
    }
    catch (Exception e) {
      throw new RuntimeException("Error creating remote client: ", e);
    }
    // Fails with ClassCastException if the generated proxy does not implement or extend apiClass.
    return apiClass.cast(apiClient);
  }



}
