/*
 * Stores and reads the backend as a servlet context attribute keyed by the backend class name;
 * passing null clears the slot.
 */
package de.dfki.delight.server;

import javax.servlet.ServletContext;

public class ServletUtils {
  public static final String DELIGHT = DelightBackend.class.getName();

  public static void registerServletRequestHandler(ServletContext ctx, DelightBackend backend) {
    // Locks on the context so concurrent register and lookup calls serialize.
    synchronized (ctx) {
      ctx.setAttribute(DELIGHT, backend);
    }
  }

  public static DelightBackend getServletRequestHandler(ServletContext ctx) {
    DelightBackend backend;
    synchronized (ctx) {
      backend = (DelightBackend) ctx.getAttribute(DELIGHT);
    }
    return backend;
  }
}
