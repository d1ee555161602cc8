/*
 * Serves generated documentation for the backend. The root path is redirected to the help page.
 * Requests under the help or API paths are answered with a page built from the request handler's
 * text, each registered handler's method descriptions and each chained feature's own
 * documentation. applyFeature picks a text or HTML format and fills one shared context with root
 * URL, root path, host and port. It then renders a Jtwig classpath template to markdown, resolves
 * the context through ContextualizedDocumentation and, for HTML only, converts the markdown with
 * txtmark.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the root, the patterns accept the help and API paths with an optional .txt or .html
 * suffix.
 */
@FeatureDescriptor(id = "documentation", paths = { "/", DocumentationFeature.API_PATH + "(\\.txt|\\.html)?",
		DocumentationFeature.HELP_PATH + "(\\.txt|\\.html)?" })
public class DocumentationFeature implements BackendFeature {

	private static final Logger LOG = LoggerFactory.getLogger(DocumentationFeature.class);

	public static final String ID = "documentation";

	public static final String HELP_PATH = "/_help";
	public static final String API_PATH = "/_api";

	private static final String HELP_PAGE = "help.twig";
	private static final String API_PAGE = "api.twig";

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

	// Yields base/extension/page, so each format has its own template folder and the same page
	// name resolves to a different template per format.
	protected String getResourceName(String page, DocFormat format) {
		String folderName = getDocumentationBase();
		return folderName + "/" + format.getFileExtension() + "/" + page;
	}

	// Feeds both the templates and the later placeholder substitution; PORT is stored as text so
	// every value in the context is a string.
	public ContextualizedDocumentation.Context createDocumentationContext(HttpServletRequest request) {
		return new ContextualizedDocumentation.Context()
				.put("ROOT_URL", PathUtils.getRootURL(request))
				.put("ROOT_PATH", request.getServletContext().getContextPath())
				.put("HOST", request.getServerName())
				.put("PORT", String.valueOf(request.getServerPort()));
	}

	@Override
	public boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception {
		LOG.debug("applyFeature(request={}, response=...)", request.getRequestURI());

		String contextPath = request.getContextPath();
		String path = request.getPathInfo();

		// A request to the servlet root has no path info; treating it as "/" sends it to the
		// redirect below.
		if (path == null)
			path = "/";

		if ("/".equals(path)) {
			LOG.debug("redirecting to help page ...");
			// Temporary redirect with a Location built from the context path, so a context path of
			// /app leads to /app/_help.
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			response.setHeader("Location", contextPath + HELP_PATH);
			return true;
		}

		// These are prefix tests, so "/_api" and "/_api.txt" both count as API page requests.
		boolean isApiPage = path.startsWith(API_PATH);
		boolean isHelpPage = path.startsWith(HELP_PATH);

		if (!isApiPage && !isHelpPage) {
			LOG.debug("not a documentation page request. skipping ...");
			return false;
		}

		// A .txt suffix forces text, and an .htm/.html suffix or a missing Accept header keeps
		// HTML. Otherwise an Accept header containing text/plain selects text. For example,
		// "/_help" with Accept "text/plain" gives text, while "/_help.html" with the same header
		// gives HTML.
		DocFormat format = DocFormat.HTML;
		String acceptType = request.getHeader("Accept");

		boolean isTextResource = path != null && path.endsWith(".txt");
		boolean isHtmlResource = path != null && (path.endsWith(".htm") || path.endsWith(".html"));

		if (isTextResource || isHtmlResource || acceptType == null) {
			if (isTextResource)
				format = DocFormat.TEXT;
		} else {
			if (acceptType.contains("text/plain"))
				format = DocFormat.TEXT;
		}

		ContextualizedDocumentation.Context globalContext = createDocumentationContext(request);

		String requestHandlerDocu = getRequestHandler().getDocumentation(globalContext);

		// Collected into a set, so each handler name is described once even if several entries
		// share it.
		Collection<String> handlerNames = getHandlerMethodInvocationManager().getRegisteredHandlerEntries().stream()
				.map((e) -> e.getKey()).collect(Collectors.toSet());
		Map<String, List<MethodDescription>> handlerDocus = new HashMap<>();
		for (String handlerName : handlerNames) {
			List<MethodDescription> methodDescriptions = getRequestHandler().getHandlerInterfaceDescription(handlerName);
			handlerDocus.put(handlerName, methodDescriptions);
		}

		Map<String, String> featureDocus = new HashMap<>();
		// Each feature's text is stored under its id, where the help template can look it up.
		for (BackendFeature f : getFeatureChain().getFeatures()) {
			String featureDoc = f.getFeatureDocumentation(globalContext);
			featureDocus.put(f.id(), featureDoc);
		}

		String documentation = "";
		if (isApiPage) {
			documentation = renderApiPage(format, globalContext, handlerDocus);
		}

		if (isHelpPage) {
			// The help page is the request handler's documentation, a blank line, then the
			// rendered help template.
			documentation = requestHandlerDocu + "\n\n";
			documentation += renderHelpPage(format, globalContext, requestHandlerDocu, featureDocus, handlerDocus);
		}

		// Placeholders are resolved after rendering, on the complete text including the request
		// handler part.
		ContextualizedDocumentation contextualizedDoc = new ContextualizedDocumentation(globalContext, documentation);
		documentation = contextualizedDoc.getText();

		// Templates produce markdown; only HTML requests convert it, so text responses carry the
		// raw markdown.
		if (format == DocFormat.HTML) {
			documentation = Processor.process(documentation);
		}

		// The content type follows the chosen format, and the writer is flushed before true
		// reports the request as handled.
		response.setContentType(format.getMimeType());
		response.getWriter().print(documentation);
		response.getWriter().flush();
		return true;
	}

	protected String renderApiPage(DocFormat format, ContextualizedDocumentation.Context globalContext,
			Map<String, List<MethodDescription>> handlerDocus) {
		String apiResourceName = getResourceName(API_PAGE, format);
		JtwigModel model = JtwigModel.newModel(globalContext.asMap()).with("HANDLER_DOCUS", handlerDocus);
		return renderJtwigPage(model, apiResourceName);
	}

	protected String renderHelpPage(DocFormat format, ContextualizedDocumentation.Context globalContext,
			String requestHandlerDocu, Map<String, String> featureDocus,
			Map<String, List<MethodDescription>> handlerDocus) {
		String helpResourceName = getResourceName(HELP_PAGE, format);
		JtwigModel model = JtwigModel.newModel(globalContext.asMap())
				.with("FEATURE_DOCUS", featureDocus)
				.with("HANDLER_DOCUS", handlerDocus);
		return renderJtwigPage(model, helpResourceName);
	}

	protected String renderJtwigPage(JtwigModel model, String resourceName) {
		// Shares JTWIG_CFG, so values inserted into the templates are escaped for markdown.
		JtwigTemplate template = JtwigTemplate.classpathTemplate(resourceName, JtwigDocumentation.JTWIG_CFG);
		String markdown = template.render(model);
		LOG.trace("Redered markdown page for resource '{}': \n{}", resourceName, markdown);
		return markdown;
	}

	@Override
	public String toString() {
		return asString();
	}

}
