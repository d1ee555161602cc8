package de.dfki.delight.server;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;
import de.dfki.delight.di.Bindings;
import de.dfki.delight.server.util.InitFunction;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derived classes only have to implement {@link #getBackendInitializer()} in
 * order to be initialized properly.
 *
 */
public abstract class AbstractDelightDispatcherServlet extends DispatcherServlet
{
  private static final long serialVersionUID = -1364988438274323054L;
  final static Logger LOG = LoggerFactory.getLogger(AbstractDelightDispatcherServlet.class);

  /**
   * Return a custom Binder to be loaded to the backend using
   * {@link DelightBackend}. By default this method returns a Module which binds
   * {@link ServletContext} and {@link HttpServlet} to instances related to this
   * servlet.
   * <p>
   * This method is called from {@link #init(ServletConfig)}.
   * 
   * @return the binder passed to the backend
   */
  protected Binder getCustomHandlerModule()
  {
    return new AbstractBinder()
    {
      protected void configure()
      {
        ServletContext servletContext = AbstractDelightDispatcherServlet.this.getServletContext();
        bind(servletContext).to(ServletContext.class);
        bind(AbstractDelightDispatcherServlet.this).to(HttpServlet.class);
        doCustomBindings().defineBindings(this);
      }
    };
  }

  /**
   * Bindings of a subclass that the backend adds to its own, e.g. values injected into handlers.
   *
   * @return the custom bindings; none by default
   */
  protected Bindings doCustomBindings()
  {
    return Bindings.NONE;
  }

  /**
   * Builds the config from the builder returned by getDelightConfigBuilder(), so subclasses can
   * adjust the builder without touching the build step.
   */
  protected DelightConfig getDelightConfig() throws DelightException
  {
    return getDelightConfigBuilder().build();
  }

  protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException
  {
    // setup backend configuration
    LOG.info("Searching for default config in classpath ...");
    // Subclasses may override this to start from another builder; the default looks on the
    // classpath.
    return DelightConfigFinder.getDefaultConfigBuilder();

  }

  /**
   * The default initializer registers nothing, so a subclass that keeps it serves a backend with
   * no handlers.
   */
  protected InitFunction<DelightBackend> getBackendInitializer()
  {
    return new InitFunction<DelightBackend>()
    {

      @Override
      public void init(DelightBackend backend) throws Exception
      {
        // nothing to add here
      }
    };
  }

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    // Must run first so that getServletContext() below and inside the binder returns the
    // context of this servlet.
    super.init(servletConfig);
    DelightConfig cfg;    
        LOG.info("Initializing {} ...", getClass().getName());

    // Init parameters are only logged here; none of them feeds the config.
    Enumeration<String> initParameterNameEnum = servletConfig.getInitParameterNames();
    while (initParameterNameEnum.hasMoreElements()){
    	String param = initParameterNameEnum.nextElement();
    	LOG.debug("Servlet init param: {} = {}", param, servletConfig.getInitParameter(param));
    }
    
    
    ServletContext ctx = getServletContext();

    try {
    cfg = getDelightConfig();
    LOG.info("Using delight config : {}", cfg);

    LOG.info("Creating backend ...");
    // The module from getCustomHandlerModule() goes into the backend's child injector, so its
    // bindings are visible to handlers created by class.
    Delight delight = new Delight(cfg);
    DelightBackend backend = new DelightBackend(delight, getCustomHandlerModule());

    {
      LOG.info("Initializing backend: {}", backend);
      InitFunction<DelightBackend> initFn = getBackendInitializer();
      // Handlers are registered here, after the child injector exists, so addHandlerByClass can
      // resolve them.
      initFn.init(backend);
    } // the backend is not closed here

    // register the backend globally in the servlet context
    ServletUtils.registerServletRequestHandler(ctx, backend);
    // The backend is published in the servlet context only after the initializer succeeded; a
    // failure above leaves no attribute behind.
    LOG.info("Initializing {} sucessfully finished.", getClass().getName());
    } catch (Throwable e) { // intentionally catching Errors as well!
      // Any Throwable, including Errors, is wrapped so the container sees a failed servlet init
      // instead of a half-built backend.
      throw new ServletException("Initializing " + getClass().getName() + " failed: ", e);
    }
  }
}
