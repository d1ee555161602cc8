/*
 * Servlet that, during init, builds a Delight instance from the default configuration, wraps it in
 * a DelightBackend together with the optional custom binder, and registers that backend in the
 * ServletContext where request handling can look it up.
 */
package de.dfki.delight.server;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.glassfish.hk2.utilities.Binder;

/**
 * A default implementation of a DispatcherServlet registering the Delight-Backend
 * under the ServletContext attribute {@link ServletUtils#DELIGHT}.
 * 
 * @see HandlerMethodInvocationManager
 * @see ServletUtils#registerServletRequestHandler(ServletContext, DelightBackend)
 * @see ServletUtils#getServletRequestHandler(ServletContext)
 */
public class DefaultDelightDispatcherServlet extends DispatcherServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies no custom binder here; a subclass can override this to pass its own binder into the
	 * DelightBackend created in init.
	 */
	public Binder getCustomHandlerModule() {
		return null;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext ctx = getServletContext();
		//
		// assign a default delight-configuration
		//
		DelightConfig cfg = null;
		try {
			cfg = DelightConfigFinder.getDefaultConfig();
		} catch( DelightException e1) {
			// If no default configuration can be found, a config with the builder's defaults is
			// used, so init does not fail at this step.
			cfg = new DelightConfigBuilder().build();
		}
		Delight delight = new Delight( cfg);
		DelightBackend backend;
		try {
			backend = new DelightBackend( delight, getCustomHandlerModule());
		} catch (DelightException e) {
			// A failure to build the backend aborts servlet initialization, with the original
			// exception kept as the cause.
			throw new ServletException("Creating delight backend failed: ", e);
		}
		ServletUtils.registerServletRequestHandler(ctx, backend);
	}
}
