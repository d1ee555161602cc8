/*
 * Serves incoming servlet requests and handler method calls by delegating to two objects drawn
 * from a Guice child injector built on the Delight injector. The constructor decides how the
 * invocation manager and the servlet request handler are bound, and each is fetched lazily on
 * first use and then cached. Handlers are registered through the invocation manager and
 * remembered, so dispose can run their pre-destroy step before closing the injector.
 */
package de.dfki.delight.server;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.di.GuiceUtils;
import de.dfki.delight.di.PerformPreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.guicerecipes.support.CloseFailedException;

/**
 * 
 * Same instance handles all incoming requests to the servlet
 * 
 */
public class DelightBackend implements HandlerMethodInvocationManager,
		ServletRequestAware {

	private Injector mInjector = null;

	/**
	 * Every handler passed to addHandler, kept for dispose; removeHandlerInstance does not take
	 * entries out of it.
	 */
	private Collection<Object> mAddedHandlers = new LinkedList<Object>();

	private HandlerMethodInvocationManager mHandlerMethodInvocationManager;
	private ServletRequestAware mServletRequestHandler;

	protected Injector getInjector() {
		return mInjector;
	}

	public DelightBackend(Delight delight, Module... additionalModules)
			throws DelightException {
		final DelightConfig cfg = delight.getConfig();

		// Checked before the injector is built, so a config without a servlet request handler
		// fails here rather than on the first request.
		if (cfg.getServletRequestHandlerClass() == null) {
			throw new DelightException(
					"Bad configuration: ServletRequestHandlerClass must be set for backends");
		}

		Module backendModule = new AbstractModule() {

			@Override
			protected void configure() {
				// Precedence is a ready instance, else a configured class, else
				// SimpleHandlerMethodInvocationManager; the class bindings are singletons within
				// this child injector.
				if (cfg.getHandlerMethodInvocationManager() != null) {
					bind(HandlerMethodInvocationManager.class).toInstance(
							cfg.getHandlerMethodInvocationManager());
				} else if (cfg.getHandlerMethodInvocationManagerClass() != null) {
					bind(HandlerMethodInvocationManager.class)
							.to(cfg.getHandlerMethodInvocationManagerClass())
							.in(Scopes.SINGLETON);

				} else {
					bind(HandlerMethodInvocationManager.class)
							.to(SimpleHandlerMethodInvocationManager.class)
							.in(Scopes.SINGLETON);
				}

				if (cfg.getServletRequestHandlerClass() != null) {
					// No scope, so every injector lookup creates a new handler;
					// getServletRequestHandler caches the first one, under a lock.
					bind(ServletRequestAware.class).to(
							cfg.getServletRequestHandlerClass());
				}
			}
		};

		ArrayList<Module> modules = new ArrayList<Module>();
		modules.add(backendModule);

		// A null varargs array and null entries are both skipped, so callers can pass an optional
		// module that may be absent.
		if (additionalModules != null) {
			for (Module am : additionalModules) {
				if (am != null) {
					modules.add(am);
				}
			}
		}

		// A child injector sees the parent's bindings, so handlers can depend on anything bound in
		// the Delight injector.
		mInjector = delight.getInjector().createChildInjector(modules);
	}

	public void dispose() {
		// Pre-destroy runs for the handlers first and the injector is closed afterwards; a close
		// failure is printed rather than thrown.
		for (Object handler : mAddedHandlers) {
			PerformPreDestroy.performPreDestroy(handler);
		}
		try {
			GuiceUtils.close(getInjector());
		} catch (CloseFailedException e) {
			e.printStackTrace();
		}
	}

	@Override
	synchronized public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
		// Lazy and synchronized, so concurrent first calls share one instance.
		if (mHandlerMethodInvocationManager == null) {
			mHandlerMethodInvocationManager = getInjector().getInstance(
					HandlerMethodInvocationManager.class);
		}
		return mHandlerMethodInvocationManager;
	}

	synchronized public ServletRequestAware getServletRequestHandler() {
		if (mServletRequestHandler == null) {
			mServletRequestHandler = getInjector().getInstance(
					ServletRequestAware.class);
		}
		return mServletRequestHandler;
	}

	public void addHandlerByClass(String handlerName, Class<?> handlerClass)
			throws Exception {
		// The injector constructs the handler, so its constructor dependencies are supplied.
		Object handler = mInjector.getInstance(handlerClass);
		addHandler(handlerName, handler, false);
	}

	@Override
	public void addHandlerInstance(String handlerName, Object handlerInstance)
			throws Exception {
		// The caller's object is not constructed here, so only its fields and methods receive
		// injection before registration.
		mInjector.injectMembers(handlerInstance);
		addHandler(handlerName, handlerInstance, true);
	}

	protected void addHandler(String handlerName, Object handlerInstance,
			boolean passedAsInstance) throws Exception {
		// A handler is remembered only after the invocation manager accepts it; an exception there
		// leaves it out of dispose.
		getHandlerMethodInvocationManager().addHandlerInstance(handlerName,
				handlerInstance);
		mAddedHandlers.add(handlerInstance);
	}

	@Override
	public void removeHandlerInstance(String handlerName) throws Exception {
		getHandlerMethodInvocationManager().removeHandlerInstance(handlerName);
	}

	@Override
	public Map<String, Object> getRegisteredHandlers() {
		return getHandlerMethodInvocationManager().getRegisteredHandlers();
	}

	@Override
	public ParameterValue performCall(String handlerName, String methodName,
			List<ParameterValue> paramsInTransportRepresentation,
			HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		return getHandlerMethodInvocationManager().performCall(handlerName,
				methodName, paramsInTransportRepresentation, req, resp);
	}

	@Override
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		getServletRequestHandler().handleRequest(request, response);

	}

}
