package de.dfki.delight.server;

import com.google.inject.Module;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class DelightServer {
    
	/**
	 * Runs the given callback against the backend as part of servlet initialisation, which the
	 * container completes before the servlet serves any request.
	 */
	public static class EmeddedDispatcherServlet extends DefaultDelightDispatcherServlet {
		private static final long serialVersionUID = -2546572848049762020L;
		
		private ThrowingConsumer<DelightBackend> confFn;
		
		public EmeddedDispatcherServlet(ThrowingConsumer<DelightBackend> confFn) {
			this.confFn = confFn;
		}
		
		@Override
		public void init(ServletConfig config) throws ServletException {
			// The base initialisation runs first, so the callback sees a fully initialised
			// servlet.
			super.init(config);
			DelightBackend backend = ServletUtils.getServletRequestHandler(this.getServletContext());
			// A null callback leaves the backend as it is; any exception the callback throws is
			// wrapped, so the container treats the servlet as failing to start.
			if (confFn != null) {
				try {
					confFn.accept(backend);
				}
				catch (Exception e) {
					throw new ServletException("Configuring the backend failed", e);
				}
			}
		}
	}

	/**
	 * Works like a Consumer but may throw checked exceptions, which the servlet wraps in a
	 * ServletException.
	 */
	@FunctionalInterface
	public static interface ThrowingConsumer<S> {
	    void accept(S t) throws Exception;
	}
	
    private String contextPath = "/";
    private int port = 8080;
    private Map<String,String> initParams = new HashMap<>();
    private ThrowingConsumer<DelightBackend> initFn;
    /**
     * Size in bytes above which an uploaded part is written to disk; the default 10*1024*1024 is
     * 10485760 bytes.
     */
    private int fileSizeThreshold = 10*1024*1024; //TODO: no size limit?
    
    /**
     * Assigned only in start and null before it.
     */
    private Server server;

    public DelightServer path(String webContextPath) {
        this.contextPath = webContextPath;
        return this;
    }

    public DelightServer port(int serverPort) {
        this.port = serverPort;
        return this;
    }

    /**
     * A repeated key overwrites the earlier value; in start every entry becomes a servlet init
     * parameter.
     */
    public DelightServer param(String key, String value) {
        this.initParams.put(key, value);
        return this;
    }

    public DelightServer multiPartFileSizeThreshold(int max) {
    		this.fileSizeThreshold = max;
    		return this;
    }
    
    public DelightServer module(Module injectionModule) {
        return this;
    }

    public DelightServer handlers(ThrowingConsumer<DelightBackend> initFn) {
    		this.initFn = initFn;
        return this;
    }

    public void start() throws Exception {
        // create the server (listening on the given port)
        server = new Server(port);
        
        WebAppContext context = new WebAppContext();
        context.setContextPath(contextPath);
        context.setResourceBase(".");
        context.setLogUrlOnStart(true);
        
        // setup the servlet holder
        Servlet servlet = new EmeddedDispatcherServlet(initFn);
        ServletHolder holder = new ServletHolder(servlet);
        for(Map.Entry<String, String> e : initParams.entrySet()) {
        		holder.setInitParameter(e.getKey(), e.getValue());
        }
        // The empty location uses the container default, and -1 for both maximum file size and
        // maximum request size means no limit, so only the threshold is set here.
        holder.getRegistration().setMultipartConfig(
        		new MultipartConfigElement("", -1, -1, fileSizeThreshold));
        // Load on startup makes the container call init, and with it the handlers callback, when
        // the server starts rather than on the first request.
        holder.getRegistration().setLoadOnStartup(1);
        context.getServletHandler().addServletWithMapping(holder, "/*");

        // finally start the Server 
        server.setHandler(context);
        server.start();
    }

    /**
     * Blocks until the server stops; start must be called first, because server is only assigned
     * there.
     */
    public void waitForShutdown() throws InterruptedException {
        server.join();
    }

    /**
     * Serves BlaImpl under the name "bla" at context /delight on port 8080, then blocks.
     */
    public static void main(String[] args) throws Exception {
        DelightServer server = new DelightServer()
        .port(8080)
        .path("/delight")
        		
        // custom configuration properties
        .param("microMvnGroupId", "dfki.km.delight")
        .param("microMvnArtifactId", "bla")
        .param("microMvnVersion", "0.1-SNAPSHOT")
        .param("microMvnDelightVersion", "3.4-SNAPSHOT")  
        
        // define the handlers for this server
        .handlers( backend -> backend

            .addHandlerByClass("bla", BlaImpl.class)
        );
        server.start();
        server.waitForShutdown();
    }
}
