package de.dfki.delight.server;

import com.google.inject.Module;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A {@link DispatcherServlet} to be added to your {@code web.xml} if you want to use 
 * the default configuration ({@link DelightConfig}). When the config is not properly set 
 * up, fallback to default configuration ({@link DelightConfigBuilder}).
 *  
 * @see DelightConfigFinder#getDefaultConfig()
 * @see de.dfki.delight.DelightConfig
 */
public class DefaultDelightDispatcherServlet extends DispatcherServlet {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void init(ServletConfig config)
			throws ServletException {
		// super.init must run first so getServletContext() below has a context to return.
		super.init(config);
		ServletContext ctx = getServletContext();
		
		// now check whether a default config can be found
		DelightConfig cfg = null;
		try {
			cfg = DelightConfigFinder.getDefaultConfig();
		} catch (DelightException e) {
			// Any DelightException from the lookup, whether the config is missing or broken, falls
			// back to a fresh builder's defaults, so startup never fails for lack of a config.
			cfg = new DelightConfigBuilder();
		}
		
		Delight delight = new Delight(cfg);
		
		// An empty module array adds no extra Guice modules beyond the backend's own.
		DelightBackend backend = new DelightBackend(delight, new Module[] {});
		ServletUtils.registerServletRequestHandler(ctx, backend);
	}

}
