package de.dfki.delight.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes an HTTP request and turns it into a handler method call through the
 * HandlerMethodInvocationManager.
 */
public interface ServletRequestAware {
	/**
	 * Return the HandlerMethodInvocationManager to use.
	 * @return the HandlerMethodInvocationManager to use.
	 */
	public HandlerMethodInvocationManager getHandlerMethodInvocationManager();
	
	/**
	 * Handle servlet request to perform a method call in given handler.
	 * @param request the httpServletRequest
	 * @param response the httpServletResponse
	 * @throws Exception
	 */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
