/*
 * Serves the help and API documentation pages for the backend on the root, /_api and /_help paths.
 * applyFeature redirects the root to the help page and picks plain text or HTML from the path
 * suffix or the Accept header. It then gathers documentation from the request handler, from each
 * registered handler and from each feature in the chain, and renders a classpath Jtwig template
 * for the requested page. The output passes through ContextualizedDocumentation with a
 * request-derived context and, for HTML, through txtmark's Markdown-to-HTML conversion before it
 * is written to the response.
 */
package de.dfki.delight.feature;

import com.github.rjeschke.txtmark.Processor;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.server.BackendFeatureChain;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.RequestHandler;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.ContextualizedDocumentation.Context;
import de.dfki.delight.server.doc.DocFormat;
import de.dfki.delight.server.doc.MethodDescription;
import de.dfki.delight.server.feature.BackendFeature;
import de.dfki.delight.server.feature.FeatureDescriptor;
import de.dfki.delight.server.util.PathUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.jtwig.environment.DefaultEnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature that serves the help and API documentation pages.
 */
@FeatureDescriptor(
  id = "documentation",
  paths = { "/", "/_api", "/_help" }
)
public class DocumentationFeature implements BackendFeature {

  private static final Logger LOG = LoggerFactory.getLogger(DocumentationFeature.class);

  public static final String ID = "documentation";

  public static final String HELP_PATH = "/_help";
  public static final String API_PATH  = "/_api";

  private static final String HELP_PAGE = "help.twig";
  private static final String API_PAGE  = "api.twig";

  // Injected by the container; applyFeature reads these through the getters, so subclasses can
  // override where the data comes from.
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

  @PostConstruct
  public void init() {
    LOG.info("{} will listen to these paths: {}", this, paths());
  }


  public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
    return handlerMethodInvocationManager;
  }

  public RequestHandler getRequestHandler() {
    return requestHandler;
  }

  public BackendFeatureChain getFeatureChain() {
    return featureChain;
  }

  // The template path is built as base, format extension, then page name, so help.twig for HTML
  // resolves to <base>/<html extension>/help.twig on the classpath.
  protected String getResourceName(String page, DocFormat format) {
    String folderName =  getDocumentationBase();
    return folderName + "/" + format.getFileExtension() + "/" + page;
  }

  // These four values become variables for the Jtwig templates, and the same context is passed to
  // the handler and feature documentation and to ContextualizedDocumentation.
  public Context createDocumentationContext(HttpServletRequest request) {
    return new Context()
        .put("ROOT_URL", PathUtils.getRootURL(request))
        .put("ROOT_PATH", request.getServletContext().getContextPath())
        .put("HOST", request.getServerName())
        .put("PORT", String.valueOf(request.getServerPort()));
  }

  // Returns true when this feature has written a response (a redirect or a page) and false when
  // the path is not a documentation path, so the request is left to other handling.
  public boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception {
    LOG.debug("applyFeature(request={}, response=...)", request.getRequestURI());

    String contextPath = request.getContextPath();
    String path        = request.getPathInfo();

    // A request mapped exactly to the servlet path has no path info, so it is treated as the root.
    if (path == null) {
      path = "/";
    }

    // check for root path
    if ("/".equals(path)) {
      LOG.debug("redirecting to help page ...");
      // A 302 to contextPath + /_help; the Location is built from the context path, not the
      // servlet path.
      response.setStatus(HttpServletResponse.SC_FOUND);
      response.setHeader("Location", contextPath + HELP_PATH);
      return true;
    }


    // Prefix matching means paths such as /_help.txt or /_api/x also select a page, and no path
    // can start with both prefixes.
    boolean isApiPage = path.startsWith(API_PATH);
    boolean isHelpPage = path.startsWith(HELP_PATH);

    if ( ! isApiPage && ! isHelpPage) {
      LOG.debug("not a documentation page request. skipping ...");
      return false;
    }

    DocFormat format = DocFormat.HTML;

    String acceptType = request.getHeader("Accept");
    boolean isTextResource = path != null && path.endsWith(".txt");
    boolean isHtmlResource = path != null && (path.endsWith(".htm") || path.endsWith(".html"));

    // A .txt suffix forces TEXT and an .htm or .html suffix forces HTML, whatever the Accept
    // header says. Only without a suffix does an Accept header containing text/plain select TEXT:
    // for example, /_help with Accept text/plain gives TEXT, and /_help.html with the same header
    // gives HTML.
    if ( ! isTextResource && ! isHtmlResource && acceptType != null) {
      if (acceptType.contains("text/plain")) {
        format = DocFormat.TEXT;
      }
    }
    else if (isTextResource) {
      format = DocFormat.TEXT;
    }

    Context globalContext = createDocumentationContext(request);

    String requestHandlerDocu = getRequestHandler().getDocumentation(globalContext);

    // create data structures for page
    Collection<String> handlerNames = getHandlerMethodInvocationManager().getRegisteredHandlerEntries()
      .stream().map(e -> e.getKey())
      .collect( Collectors.toSet());

    // Maps each registered handler name to its method descriptions; the template receives it as
    // HANDLER_DOCUS.
    Map<String, List<MethodDescription>> handlerDocus = new HashMap<>();
    for (String handlerName : handlerNames) {
      List<MethodDescription> methodDescriptions =  getRequestHandler().getHandlerInterfaceDescription(handlerName);
      handlerDocus.put(handlerName, methodDescriptions);
    }

    // Keyed by feature id, so a later feature with the same id replaces the entry of an earlier
    // one.
    Map<String, String> featureDocus = new HashMap<>();
    for(BackendFeature f : getFeatureChain().getFeatures()) {
        String featureDoc = f.getFeatureDocumentation(globalContext);
        featureDocus.put(f.id(), featureDoc);
    }

    String documentation = "";

    if (isApiPage) {
      documentation = renderApiPage(format, globalContext, handlerDocus);
    }

    if (isHelpPage) {
      // For the help page, the request handler's own documentation comes first, followed by a
      // blank line and the rendered help template.
      documentation = requestHandlerDocu + "\n\n";
      documentation += renderHelpPage(format, globalContext, requestHandlerDocu, featureDocus, handlerDocus);
    }


    // process texts/plaintexts
    ContextualizedDocumentation contextualizedDoc = new ContextualizedDocumentation(globalContext, documentation);
    // The joined text is run through ContextualizedDocumentation with the same context as the
    // templates before any HTML conversion.
    documentation = contextualizedDoc.getText();

    if (format == DocFormat.HTML) {
      // transform documentation text to HTML
      documentation = Processor.process(documentation);
    }

    // render result to response stream
    response.setContentType(format.getMimeType());
    // The content type comes from the chosen format, so text requests get the raw text and HTML
    // requests get the txtmark output.
    response.getWriter().print(documentation);
    response.getWriter().flush();

    return true;

  }


  protected String renderApiPage(DocFormat format, Context globalContext, Map<String, List<MethodDescription>> handlerDocus) {
    String apiResourceName = getResourceName(API_PAGE, format);
    // render jwig template
    JtwigModel model = JtwigModel
        .newModel(globalContext.asMap())
      .with("HANDLER_DOCUS", handlerDocus)
    ;
    return renderJtwigPage(model, apiResourceName);
  }

  protected String renderHelpPage(DocFormat format, Context globalContext, String requestHandlerDocu, Map<String, String> featureDocus, Map<String, List<MethodDescription>> handlerDocus) {
    String helpResourceName = getResourceName(HELP_PAGE, format);
    // render jwig template
    JtwigModel model = JtwigModel
        .newModel(globalContext.asMap())
        .with("FEATURE_DOCUS", featureDocus)
        .with("HANDLER_DOCUS", handlerDocus)
    ;
    return renderJtwigPage(model, helpResourceName);
  }


  // A new strict-mode configuration is built on each call; strict mode makes rendering fail when
  // the template uses a variable the model lacks.
  protected String renderJtwigPage(JtwigModel model, String resourceName) {
    EnvironmentConfiguration cfg =
        new EnvironmentConfigurationBuilder(new DefaultEnvironmentConfiguration())
            .render().withStrictMode(true).and().build();
    JtwigTemplate template       = JtwigTemplate.classpathTemplate(resourceName, cfg);

    String markdown = template.render(model);
    // Logs the full rendered page at debug level.
    LOG.debug(markdown);
    return markdown;
  }

  @Override
  public String toString() {
    return "Feature " + id();
  }



}
