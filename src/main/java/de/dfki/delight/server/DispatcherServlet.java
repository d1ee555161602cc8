package de.dfki.delight.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET and POST share one path, and the request handler is read from the servlet context on each
 * request.
 */
public class DispatcherServlet extends HttpServlet {
  private static final long serialVersionUID = 6113807176263326775L;

  /**
   * Does nothing; the request handler is expected to be registered in the servlet context by other
   * code.
   */
  public void init() throws ServletException {}

  /**
   * Free up resources being held. Removes the servlet request handler class from the servlet
   * context.
   * 
   * @see ServletUtils#registerServletRequestHandler(javax.servlet.ServletContext, DelightBackend)
   */
  @Override
  public void destroy() {
    DelightBackend backend = ServletUtils.getServletRequestHandler(getServletContext());
    if (backend != null) {
      backend.dispose();
    }
    // Cleared after dispose so that later lookups see null rather than a disposed backend.
    ServletUtils.registerServletRequestHandler(getServletContext(), null);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    doPostOrGet(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    doPostOrGet(req, resp);
  }

  protected void doPostOrGet(HttpServletRequest request, HttpServletResponse resp)
      throws ServletException, IOException {
    // Looked up per request, so a newly registered handler applies from the next call on.
    RequestHandler requestHandler = ServletUtils.getServletRequestHandler(getServletContext());

    // plain servlet -> direct handling
    try {
      requestHandler.handleRequest(request, resp);


    } catch (Exception e) {
      // The stack trace goes to the servlet log only, not to the caller.
      log("Error handling request " + request.getRequestURI(), e);
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
