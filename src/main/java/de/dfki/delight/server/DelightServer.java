/*
 * Configures and runs an embedded Jetty server that hosts one Delight dispatcher servlet. The
 * fluent setters only record settings in fields; start() reads them all at once to build the
 * thread pool, connector, web app context and servlet holder, so setter calls made after start()
 * do not change the running server. waitForShutdown() and stop() act on the server that start()
 * creates, so they must come after it.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;
import de.dfki.delight.di.Bindings;
import de.dfki.delight.server.util.InitFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs Delight server in embedded mode; uses embedded Jetty as server and
 * {@link EmeddedDispatcherServlet} as Delight entry point.
 */
public class DelightServer {
	/**
	 * 60000 milliseconds is one minute.
	 */
	private static final int DEFAULT_ASYNC_TIMEOUT = 60000;

	private DelightConfig delightConfig;
	private String contextPath;
	private int port;
	private InitFunction<DelightBackend> initFn;
	private int fileSizeThreshold;
	private long asyncTimeout;
	/**
	 * Defaults to Bindings.NONE, so the servlet gets a bindings value even if customBindings() is
	 * never called.
	 */
	private Bindings customBindings = Bindings.NONE;
	private Map<String, String> initParams = new HashMap<>();

	/**
	 * Stays null until start(), so calling waitForShutdown() or stop() before it throws
	 * NullPointerException.
	 */
	private Server server;

	/**
	 * A subclass that lets callers specify {@link DelightConfig} and
	 * {@link DelightBackend}
	 */
	public static final class EmeddedDispatcherServlet extends AbstractDelightDispatcherServlet {
		private static final long serialVersionUID = -2546572848049762020L;

		private final DelightConfig delightConfig;
		private final InitFunction<DelightBackend> backendConfFn;
		private final Bindings customBindings;

		/**
		 * Stores the values as given; the initializer is null if neither init() nor handlers() was
		 * called.
		 */
		public EmeddedDispatcherServlet(DelightConfig cfg, InitFunction<DelightBackend> backendConfFn, Bindings customBindings) {
			this.delightConfig = cfg;
			this.backendConfFn = backendConfFn;
			this.customBindings = customBindings;
		}

		@Override
		protected Bindings doCustomBindings() {
			return customBindings;
		}

		@Override
		protected DelightConfig getDelightConfig() throws DelightException {
			return delightConfig;
		}

		@Override
		public InitFunction<DelightBackend> getBackendInitializer() {
			return backendConfFn;
		}
	}

	public DelightServer(DelightConfig cfg) {
		Objects.requireNonNull(cfg, "Delight config must not be null");
		this.delightConfig = cfg;
		this.contextPath = "/";
		this.port = 8080;
		// 10 * 1024 * 1024 = 10485760 bytes.
		this.fileSizeThreshold = 10 * 1024 * 1024; // 10MB
		this.asyncTimeout = DEFAULT_ASYNC_TIMEOUT;
	}

	/**
	 * Uses the default config found on the class path.
	 */
	public DelightServer() throws DelightException {
		this(DelightConfigFinder.getDefaultConfig());
	}

	/**
	 * Alias of path(), so both setters write the same field.
	 */
	public DelightServer contextPath(String webContextPath) {
		return path(webContextPath);
	}

	/**
	 * Bindings added to the backend, so handlers can have their values injected.
	 */
	public DelightServer customBindings(Bindings bindings) {
		this.customBindings = bindings;
		return this;
	}

	/**
	 * Init parameter of the Delight servlet; a repeated key keeps the last value.
	 */
	public DelightServer param(String key, String value) {
		this.initParams.put(key, value);
		return this;
	}

	/**
	 * Alias of init(); whichever is called last wins.
	 */
	public DelightServer handlers(InitFunction<DelightBackend> initFn) {
		return init(initFn);
	}

	public DelightServer path(String webContextPath) {
		this.contextPath = webContextPath;
		return this;
	}

	public DelightServer port(int serverPort) {
		this.port = serverPort;
		return this;
	}

	public int getPort() {
		return this.port;
	}

	public DelightServer multiPartFileSizeThreshold(int max) {
		this.fileSizeThreshold = max;
		return this;
	}

	public DelightServer init(InitFunction<DelightBackend> initFn) {
		this.initFn = initFn;
		return this;
	}

	public DelightServer asyncTimeout(long timeout, TimeUnit unit) {
		// Stored in milliseconds: asyncTimeout(2, TimeUnit.MINUTES) stores 120000.
		this.asyncTimeout = unit.toMillis(timeout);
		return this;
	}

	/**
	 * Generic method to accept vendor-specific server options; currently the
	 * options are ignored.
	 */
	public <T> DelightServer option(String key, T value) {
		// not yet implemented
		return this;
	}

	public void start() throws Exception {
		// Equal sizes of 256 give a fixed-size pool; the stored timeout goes in as the third
		// constructor argument.
		ThreadPool pool = new ExecutorThreadPool(256, 256, asyncTimeout);
		this.server = new Server(pool);

		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.setConnectors(new Connector[] { connector });

		WebAppContext context = new WebAppContext();
		context.setContextPath(this.contextPath);
		// "." is the process working directory.
		context.setResourceBase(".");
		context.setLogUrlOnStart(true);

		// Configure Delight to run within the context of the embedded server
		Servlet servlet = new EmeddedDispatcherServlet(this.delightConfig, this.initFn, this.customBindings);
		ServletHolder holder = new ServletHolder(servlet);
		holder.setInitParameters(initParams);
		holder.setAsyncSupported(true);
		// Under the servlet multipart rules, -1 removes the limits on file size and request size.
		// The last argument is the size above which uploaded parts are written to disk instead of
		// kept in memory.
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement("", -1, -1, this.fileSizeThreshold));
		// A load-on-startup value of 1 makes the servlet initialize when the context starts, not
		// on the first request.
		holder.getRegistration().setLoadOnStartup(1);

		context.getServletHandler().addServletWithMapping(holder, "/*");
		server.setHandler(context);

		server.start();

		// port 0 means a random free port; read back the one actually bound
		if (this.port == 0) {
			// With port(0), the system picks a free port. Reading it back here makes getPort()
			// return the port actually in use rather than 0.
			this.port = server.getURI().getPort();
		}
	}

	public void waitForShutdown() throws InterruptedException {
		// Blocks the calling thread until the server stops, for example after another thread calls
		// stop().
		this.server.join();
	}

	public void stop() throws Exception {
		this.server.stop();
	}

	public static void main(String[] args) throws Exception {
		// Serves on port 8080 under /example, then blocks in waitForShutdown() until the server
		// stops.
		DelightServer server = new DelightServer()
				.port(8080)
				.path("/example")
				.handlers(backend -> backend.addHandlerByClass("bla", BlaImpl.class));
		server.start();
		server.waitForShutdown();
	}
}
