package de.dfki.delight.server;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDelightDispatcherServlet extends DispatcherServlet {
	private static final long serialVersionUID = -1364988438274323054L;
	static Logger LOG = LoggerFactory
			.getLogger(DefaultDelightDispatcherServlet.class);

	public DefaultDelightDispatcherServlet() {
		super();
	}

	/**
	 * implement to allow adding own modules to this services
	 * 
	 * @return an additional module, or null for none
	 */
	protected Binder getCustomHandlerModule() {
		return null;
	}

	/**
	 * Override to supply a config when none is on the classpath; the default throws
	 * DelightException if lookup failed.
	 */
	protected DelightConfigBuilder getDelightConfig() throws DelightException {
		LOG.info("Searching for default config in classpath.");
		// implement this method if no configuration is given in the classpath
		return DelightConfigFinder.getDefaultConfigBuilder();

	}

	/**
	 * super.init must run first so getServletContext is available.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		LOG.info("Initializing DefaultDelightDispatcherServlet ...");
		ServletContext ctx = getServletContext();

		DelightConfig cfg = null;
		try {
			cfg = getDelightConfig().build();
		    LOG.info("Using delight config : {}", cfg);
			Delight delight = new Delight(cfg);
			// The anonymous module lets handlers inject the servlet context and this servlet
			// instance.
			DelightBackend backend = new DelightBackend(delight, getCustomHandlerModule(),
					new AbstractBinder() {

						@Override
						protected void configure() {
							ServletContext servletContext = getServletContext();
							bind(servletContext).to(ServletContext.class);
							bind(DefaultDelightDispatcherServlet.this).to(HttpServlet.class);
						}
					});

			// The backend is stored in the servlet context for request dispatch; only
			// DelightException is wrapped as ServletException, so other runtime errors propagate
			// as they are.
			ServletUtils.registerServletRequestHandler(ctx, backend);
		} catch (DelightException e) {
			throw new ServletException("Creating delight backend failed: ", e);
		}
		LOG.info("Initializing DefaultDelightDispatcherServlet sucessfully finished...");
	}

}
