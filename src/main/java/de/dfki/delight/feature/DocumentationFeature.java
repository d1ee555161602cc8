/*
 * Serves generated service documentation over HTTP. A bare or root path is redirected to the help
 * page. Otherwise applyFeature collects the request handler's documentation, every feature's
 * documentation from the chain and the method descriptions of each registered handler, then builds
 * an API or help page as markdown or plain text. Every page goes through
 * ContextualizedDocumentation with a per-request context; for HTML it is then converted by the
 * txtmark Processor. The render helpers turn each method description into a URL-shaped signature
 * line.
 */
package de.dfki.delight.feature;

import com.github.rjeschke.txtmark.Processor;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.server.BackendFeatureChain;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.RequestHandler;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.DocFormat;
import de.dfki.delight.server.doc.MethodDescription;
import de.dfki.delight.server.doc.ParameterDescription;
import de.dfki.delight.server.doc.ReturnTypeDescription;
import de.dfki.delight.server.util.PathUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This feature enables the display of the available service methods and their
 * signatures. Additionally, the documentation of the request handler and of
 * all enabled features will be included.
 * </p>
 *
 * <p>
 * The following context entries are available to the documentation:
 * </p>
 * 
 * <ul>
 * <li><code>ROOT_PATH</code> the context path like /path</li>
 * <li><code>ROOT_URL</code> the root url like https://example.com:8443/path</li>
 * <li><code>HOST</code> the host like example.com</li>
 * <li><code>PORT</code> the port like 8080 or 443</li>
 * </ul>
 * 
 * <p>
 * The documentation is available on the paths <code>/_api</code> and
 * <code>/_help</code>.
 * </p>
 * 
 */
@FeatureDescriptor(id = "documentation", paths = { "/_api", "/_help" })
public class DocumentationFeature implements BackendFeature {
  private static final Logger LOG = LoggerFactory.getLogger(DocumentationFeature.class);

  // Paths are matched by prefix in applyFeature, so "/_help.txt" or "/_api.html" also select these
  // pages.
  public static final String HELP_PATH = "/_help";
  public static final String API_PATH = "/_api";

  // Collaborators are filled by injection; the getters below read these fields, so they are null
  // until injection has run.
  @Inject
  protected HandlerMethodInvocationManager handlerMethodInvocationManager;

  @Inject
  protected RequestHandler requestHandler;

  @Inject
  protected BackendFeatureChain featureChain;

  @Inject
  protected DelightConfig config;

  public DelightConfig getConfig() {
    return config;
  }

  // Runs after injection, logging toString() and the paths this feature reports.
  @PostConstruct
  public void init() {
    LOG.info("{} will listen to these paths: {}", this, paths());
  }

  public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
    return this.handlerMethodInvocationManager;
  }

  public RequestHandler getRequestHandler() {
    return this.requestHandler;
  }

  public BackendFeatureChain getFeatureChain() {
    return this.featureChain;
  }

  // Builds the four context entries listed above from the current request; the port is stored as a
  // string, e.g. 8443 becomes "8443", and ROOT_PATH comes from the servlet context.
  public ContextualizedDocumentation.Context
      createDocumentationContext(HttpServletRequest request) {
    return new ContextualizedDocumentation.Context()
        .put("ROOT_URL", PathUtils.getRootURL(request))
        .put("ROOT_PATH", request.getServletContext().getContextPath())
        .put("HOST", request.getServerName())
        .put("PORT", String.valueOf(request.getServerPort()));
  }

  @Override
  public boolean applyFeature(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    LOG.debug("applyFeature(request={}, response=...)", request.getRequestURI());
    String rootUrl = PathUtils.getRootURL(request);
    String contextPath = request.getContextPath();

    // getPathInfo returns null when the request maps exactly to the servlet, which is treated like
    // the root path.
    String path = request.getPathInfo();
    if (path == null) {
      path = "/";
    }
    if ("/".equals(path)) {
      // redirect the main page to the help page
      response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);

      // Location is relative to the host: with context path "/app" the client is sent to
      // "/app/_help" with status 302.
      response.setHeader("Location", contextPath + HELP_PATH);
      return true;
    } else {
      // A path that starts with neither prefix gets an empty document, still written with the
      // chosen format.
      boolean isApiPage = path.startsWith(API_PATH);
      boolean isHelpPage = path.startsWith(HELP_PATH);
      DocFormat format = DocFormat.HTML;

      String acceptType = request.getHeader("Accept");

      boolean isTextResource = path != null && path.endsWith(".txt");
      boolean isHtmlResource =
          path != null && (path.endsWith(".htm") || path.endsWith(".html"));

      if (!isTextResource && !isHtmlResource && acceptType != null) {
        if (acceptType.contains("text/plain")) {
          format = DocFormat.TEXT;
        }
      } else if (isTextResource) {
        format = DocFormat.TEXT;
      }

      // The same context feeds the request handler docs, each feature's docs and the final
      // substitution.
      ContextualizedDocumentation.Context globalContext = createDocumentationContext(request);

      String requestHandlerDocu = getRequestHandler().getDocumentation(globalContext);

      Collection<String> handlerNames =
          getHandlerMethodInvocationManager().getRegisteredHandlers().keySet();

      // HashMaps give no fixed order, so handler and feature sections may appear in any order on
      // the page.
      Map<String, List<MethodDescription>> handlerDocus = new HashMap<>();
      for (String handlerName : handlerNames) {
        List<MethodDescription> methodDescriptions =
            getRequestHandler().getHandlerInterfaceDescription(handlerName);
        handlerDocus.put(handlerName, methodDescriptions);
      }

      // Keyed by feature id, so a later feature with a duplicate id replaces the earlier entry.
      Map<String, String> featureDocus = new HashMap<>();
      for (BackendFeature f : getFeatureChain().getFeatures()) {
        String featureDoc = f.getFeatureDocumentation(globalContext);
        featureDocus.put(f.id(), featureDoc);
      }

      String documentation = "";
      if (isApiPage) {
        documentation = renderApiPage(format, rootUrl, handlerDocus);
      }

      if (isHelpPage) {
        // Help page layout is the request handler text, then one section per feature separated by
        // "-----" rules, then all handler methods as markdown.
        String markdown = requestHandlerDocu + "\n\n";
        for (Map.Entry<String, String> featureDocuEntry : featureDocus.entrySet()) {
          markdown += "-----\n";
          markdown += "## Enabled Feature: *" + featureDocuEntry.getKey() + "*\n\n";
          markdown += featureDocuEntry.getValue() + "\n\n";
        }
        markdown += "-----\n";
        markdown += "## Available Service Methods\n\n";
        for (Map.Entry<String, List<MethodDescription>> handlerEntry : handlerDocus
            .entrySet()) {
          markdown += "### Handler: *" + handlerEntry.getKey() + "*\n";
          markdown += handlerMethodToMarkdown(rootUrl, handlerEntry.getValue()) + "\n";
        }
        documentation = markdown;
      }

      // always apply
      ContextualizedDocumentation contextualizedDoc =
          new ContextualizedDocumentation(globalContext, documentation);
      // Runs for both pages and for the empty document alike.
      documentation = contextualizedDoc.getText();

      // Only HTML output is converted; a TEXT help page is returned as raw markdown.
      if (format == DocFormat.HTML) {
        documentation = Processor.process(documentation);
      }

      response.setContentType(format.getMimeType());
      response.getWriter().print(documentation);
      response.getWriter().flush();
      return true;
    }
  }

  // In TEXT format handlers are written as bare signature lines with no heading; otherwise each
  // handler gets a "## Handler" markdown heading before its method list.
  protected String renderApiPage(DocFormat format, String rootUrl,
      Map<String, List<MethodDescription>> handlerDocus) {
    String documentation = "";
    for (Map.Entry<String, List<MethodDescription>> handlerMethodDescriptionEntry : handlerDocus
        .entrySet()) {
      String handlerName = handlerMethodDescriptionEntry.getKey();
      List<MethodDescription> handlerMethodDescriptions =
          handlerMethodDescriptionEntry.getValue();
      if (format == DocFormat.TEXT) {
        documentation +=
            handlerMethodToPlainText(rootUrl, handlerMethodDescriptions) + "\n";
      } else {
        documentation += "\n\n## Handler: " + handlerName + "\n\n";
        documentation += handlerMethodToMarkdown(rootUrl, handlerMethodDescriptions)
            + "\n";
      }
    }
    return documentation;
  }

  protected String handlerMethodToPlainText(String rootUrl,
      List<MethodDescription> methodDescriptions) {
    String text = "";
    for (MethodDescription methodDescription : methodDescriptions) {
      text += rootUrl + "/" + methodDescription.getHandlerName() + "/"
          + methodDescription.getMethodName();
      // The "?" is omitted when there are no parameters, so parameterless methods end right after
      // the method name.
      if (!methodDescription.getParameters().isEmpty()) {
        text += "?";
      }

      int i = 0;
      for (ParameterDescription d : methodDescription.getParameters()) {
        // The post-increment means "&" precedes every parameter except the first.
        if (i++ > 0) {
          text += "&";
        }
        text += d.getName() + "=" + d.getType();
        if (d.isPolymorph()) {
          text += "(polymorph)";
        }
      }
      ReturnTypeDescription returnType = methodDescription.getReturnType();
      text += " => " + returnType.getType();
      if (returnType.isPolymorph()) {
        text += "(polymorph)";
      }
      text += "\n";
    }
    return text;
  }

  // Same signature line as the plain-text form, wrapped in "__" so markdown renders it bold,
  // preceded by the method's description text when present.
  protected String handlerMethodToMarkdown(String rootUrl,
      List<MethodDescription> methodDescriptions) {
    String markdown = "";
    int methodCount = 0;
    for (MethodDescription methodDescription : methodDescriptions) {
      // The "---" rule is written only between methods, not before the first.
      if (methodCount++ != 0) {
        markdown += "\n---\n";
      }
      markdown += "\n";
      if (!methodDescription.getDescriptionText().isEmpty()) {
        markdown += methodDescription.getDescriptionText() + "\n\n";
      }
      markdown += "__";
      markdown += rootUrl + "/" + methodDescription.getHandlerName() + "/"
          + methodDescription.getMethodName();
      if (!methodDescription.getParameters().isEmpty()) {
        markdown += "?";
      }
      int i = 0;
      for (ParameterDescription d : methodDescription.getParameters()) {
        if (i++ > 0) {
          markdown += "&";
        }
        markdown += d.getName() + "=" + d.getType();
        if (d.isPolymorph()) {
          markdown += "(polymorph)";
        }
      }
      ReturnTypeDescription returnType = methodDescription.getReturnType();
      markdown += " => " + returnType.getType();
      if (returnType.isPolymorph()) {
        markdown += "(polymorph)";
      }
      markdown += "__";
      markdown += "\n";
    }
    return markdown;
  }

  // Keys are used as regular expressions and values as replacement strings, so characters such as
  // "." in a key or "$" in a value keep their regex meaning.
  protected String replaceTokens(String source, Map<String, String> tokenMap) {
    String text = source;
    for (Map.Entry<String, String> e : tokenMap.entrySet()) {
      text = text.replaceAll(e.getKey(), e.getValue());
    }
    return text;
  }

  // Used in the init log message; the text depends on what id() returns.
  @Override
  public String toString() {
    return "Feature " + id();
  }
}
