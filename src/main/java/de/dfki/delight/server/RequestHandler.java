/*
 * Interface the backend delegates to for turning servlet requests into method calls, handling them
 * and describing handlers; the two documentation methods have defaults.
 */
package de.dfki.delight.server;

import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.MethodDescription;
import de.dfki.delight.transport.MethodCall;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Can be used by custom servlets in order to leverage DelightServer's handler registry and method
 * call conversion.
 *
 * @see DelightBackend#getServletRequestHandler()
 */
public interface RequestHandler {
  void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;

  MethodCall extractMethodCallFromRequest(HttpServletRequest req) throws Exception;

  /**
   * Default returns the text of ContextualizedDocumentation.NONE.
   */
  public default String getDocumentation(ContextualizedDocumentation.Context globalContext)
      throws Exception {
    return ContextualizedDocumentation.NONE.getText();
  }

  /**
   * Default returns an empty list for any handler name.
   */
  public default List<MethodDescription> getHandlerInterfaceDescription(String handlerName)
      throws Exception {
    return Collections.emptyList();
  }
}
