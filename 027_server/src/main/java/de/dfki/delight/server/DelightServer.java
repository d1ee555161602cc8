package de.dfki.delight.server;

import com.google.inject.Module;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigFinder;

import java.io.File;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class DelightServer
{

	private Tomcat					mTomcat	= new Tomcat();
	private Context					mDispatcherContext;

	private DelightBackend			mDelightBackend;

	public Tomcat getTomcat()
	{
		return mTomcat;
	}

	public Context getDispatcherContext()
	{
		return mDispatcherContext;
	}

	public DelightBackend getDelightBackend()
	{
		return mDelightBackend;
	}

	public DelightServer(String webContext, int port, DelightBackend backend)
	{
		getTomcat().setPort(port);

		// The document base is the absolute current working directory, so it depends on where the
		// process is launched.
		mDispatcherContext = getTomcat().addContext(webContext, new File(".").getAbsolutePath());

		mDelightBackend = backend;
	}

	public void start() throws LifecycleException
	{
		DispatcherServlet dispatcherServlet = new DispatcherServlet();
		Context ctx = getDispatcherContext();
		// The backend is stored on the servlet context before Tomcat starts, so it is already
		// there when the first request reaches the dispatcher.
		ServletUtils.registerServletRequestHandler(ctx.getServletContext(), getDelightBackend());
		Tomcat.addServlet(ctx, "dispatcher", dispatcherServlet);
		ctx.addServletMapping("/*", "dispatcher");

		getTomcat().start();
	}

	public void waitForShutdown()
	{
		// Blocks the calling thread until Tomcat gets its shutdown command.
		getTomcat().getServer().await();
	}

	public static interface Bla
	{
		public void do_bla(String msg);
	}

	public static class BlaImpl implements Bla
	{

		@Override
		public void do_bla(String msg)
		{
			System.out.println(this + ": " + msg);
		}
	}

	public static class CustomServletRequestHandler implements ServletRequestAware
	{
		/**
		 * Filled only by injection; it stays null if the object is created with plain new.
		 */
		@Inject
		HandlerMethodInvocationManager	mHandlerMethodInvocationManager;

		public HandlerMethodInvocationManager getHandlerMethodInvocationManager()
		{
			return mHandlerMethodInvocationManager;
		}

		@Override
		public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
		}
	}

	public static void main(String[] args) throws Exception
	{
		DelightConfig cfg = DelightConfigFinder.getDefaultConfig();
		Delight delight = new Delight(cfg);
		DelightBackend backend = new DelightBackend(delight, new Module[0]);
		// Registers BlaImpl under the handler name "bla".
		backend.addHandlerByClass("bla", BlaImpl.class);
		DelightServer server = new DelightServer("/example", 8080, backend);

		server.start();

		server.waitForShutdown();
	}

}
