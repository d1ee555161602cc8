package de.dfki.delight.example;

import com.google.inject.Binder;
import com.google.inject.Module;

import de.dfki.delight.server.DefaultDelightDispatcherServlet;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.ServletUtils;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = {"/delight/*"}, loadOnStartup=1, initParams={
		@WebInitParam(name = "microMvnGroupId", value = "de.dfki.delight"),
		@WebInitParam(name = "microMvnArtifactId", value = "example"),
		@WebInitParam(name = "microMvnVersion", value = "0.1-alpha-fluent-SNAPSHOT"),
		@WebInitParam(name = "microMvnDelightVersion", value = "3.0-fluent-SNAPSHOT")})	
@MultipartConfig(fileSizeThreshold=1024*1024*10)  // 10 MB           
public final class ExampleDispatcherServlet extends DefaultDelightDispatcherServlet {

	private static final long serialVersionUID = 9150648409043641572L;

	// Each call builds a new module, and getServletContext is read inside configure, so the
	// servlet must already be initialized when the module is configured.
	public Module getCustomHandlerModule() {
		return new Module() {
			
			@Override
			public void configure(Binder binder) {
				
				final ServletContext servletContext = getServletContext();
				binder.bind(ServletContext.class).toInstance(servletContext);
			}
		
		};
	}
	
	@Override
    public void init(ServletConfig config) throws ServletException {    
        // super.init must run first because it stores the config that getServletContext and the
        // backend lookup below depend on.
        super.init(config);
        log("Will initialize " + ExampleDispatcherServlet.class.getSimpleName());
        System.out.println("Will initialize " + ExampleDispatcherServlet.class.getSimpleName());
		DelightBackend backend = ServletUtils.getServletRequestHandler(getServletContext());
		try {
			// Clients select a handler by these names; ExampleClient uses "myHandler". Any failure
			// is wrapped in ServletException, so the container sees the servlet as failing to
			// start.
			backend.addHandlerByClass("myHandler", ExampleHandler.class);
			backend.addHandlerByClass("abstract", HandlerForAbstractInterface.class);
		} catch (Exception e) {
			throw new ServletException(e);
		}

    }

}
