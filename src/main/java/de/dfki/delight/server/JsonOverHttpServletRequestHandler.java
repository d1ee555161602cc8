/*
 * Turns an HTTP request into a handler method call and writes the result back. handleRequest
 * rejects the bare root path and paths with a short extension. extractMethodCallFromRequest takes
 * the handler and method names from the first two path segments, and the parameters from multipart
 * parts or request parameters. The injected HandlerMethodInvocationManager then performs the call,
 * and WritableEntityFactory picks the body format. getHandlerInterfaceDescription uses the same
 * manager, the MethodAnalyzer and getTypeString to build sorted method descriptions for
 * documentation.
 */
package de.dfki.delight.server;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.annotation.Documentation;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.annotation.Polymorph;
import de.dfki.delight.common.InjectableValues;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.MethodDescription;
import de.dfki.delight.server.doc.ParameterDescription;
import de.dfki.delight.server.doc.ReturnTypeDescription;
import de.dfki.delight.server.util.AnnotationUtils;
import de.dfki.delight.transport.MethodCall;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler that maps HTTP requests to handler method calls and writes the results back
 * into the servlet response.
 */
public class JsonOverHttpServletRequestHandler implements RequestHandler {

	private static final Logger LOG = LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class);

	public interface Option {

		/**
		 * Config key read by handleRequest and unboxed to a boolean, so the config must hold a
		 * Boolean under it; when it is false, a wildcard Access-Control-Allow-Origin header is
		 * added.
		 */
		String STRICT_SAME_ORIGIN_POLICY = "STRICT_SAME_ORIGIN_POLICY";

	}

	/**
	 * Resolved by getResourceAsStream relative to this class's package.
	 */
	private static final String DOCUMENTATION_RESOURCE_NAME = "documentation.md";

	private static final String TEXT_PLAIN_UTF8 = "text/plain; charset=UTF-8";

	@Inject
	protected HttpServlet m_servlet;

	@Inject
	private HandlerMethodInvocationManager mHandlerMethodInvocationManager;

	@Inject
	protected MethodAnalyzer m_methodAnalyzer;

	@Inject
	protected DelightConfig mConfig;

	/**
	 * Cleans up Type.toString into a Java-style name; the replacements run in order. Example:
	 * String[] prints as "class [Ljava.lang.String;", then loses "class " and "[L", and ";"
	 * becomes "[]", giving "java.lang.String[]". A nested type Outer$Inner becomes Outer.Inner,
	 * and "class [I" becomes "int[]".
	 */
	public static String getTypeString(Type type) {
		String strTypeString = type.toString();
		strTypeString = strTypeString.replace('$', '.');
		strTypeString = strTypeString.replace("interface ", "");
		strTypeString = strTypeString.replace("class ", "");
		strTypeString = strTypeString.replace("[L", "");
		strTypeString = strTypeString.replace(";", "[]");
		strTypeString = strTypeString.replace("[B", "byte[]");
		strTypeString = strTypeString.replace("[I", "int[]");
		strTypeString = strTypeString.replace("[J", "long[]");
		strTypeString = strTypeString.replace("[F", "float[]");
		strTypeString = strTypeString.replace("[D", "double[]");
		strTypeString = strTypeString.replace("[Z", "boolean[]");
		strTypeString = strTypeString.replace("[S", "short[]");
		strTypeString = strTypeString.replace("[C", "char[]");

		return strTypeString;
	}

	public DelightConfig getConfig() {
		return mConfig;
	}

	public MethodAnalyzer getMethodAnalyzer() {
		return m_methodAnalyzer;
	}

	public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
		return mHandlerMethodInvocationManager;
	}

	/**
	 * The root URL is the request URL with the path info cut off and trailing slashes removed.
	 * Example: a URL ending in /api/foo/bar/ with path info /foo/bar yields a URL ending in /api.
	 * Without path info, only the trailing slashes go.
	 */
	protected String getRootURL(HttpServletRequest req) {
		String strRootURL = req.getRequestURL().toString();
		// The slash is appended first, so a path info that ends in a slash still matches at the
		// end.
		if (!strRootURL.endsWith("/")) {
			strRootURL += "/";
		}
		String strPathInfo = req.getPathInfo();
		int iLastIndexOfHandlerName = -1;
		if (strPathInfo != null) {
			iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
		}
		if (iLastIndexOfHandlerName != -1) {
			strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
		}
		while (strRootURL.endsWith("/")) {
			strRootURL = strRootURL.substring(0, strRootURL.length() - 1);
		}
		return strRootURL;
	}

	/**
	 * Hook that getDocumentation calls for a fresh context each time; subclasses can override it
	 * to supply their own.
	 */
	protected ContextualizedDocumentation.Context createDocumentationContext() {
		return new ContextualizedDocumentation.Context();
	}

	public String getDocumentation(ContextualizedDocumentation.Context globalContext) throws Exception {
		ContextualizedDocumentation.Context context = createDocumentationContext();

		// The resource is read as UTF-8 and rendered through ContextualizedDocumentation.
		// try-with-resources closes the stream.
		try (InputStream is = JsonOverHttpServletRequestHandler.class.getResourceAsStream(DOCUMENTATION_RESOURCE_NAME)) {
			String doc = IOUtils.toString(is, "utf-8");
			return new ContextualizedDocumentation(context, doc).getText();
		}
	}

	public List<MethodDescription> getHandlerInterfaceDescription(String handlerName) throws Exception {
		List<MethodDescription> methodDescriptions = new LinkedList<>();
		HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
		for (Method handlerMethod : invocationManager.getAvailableMethodsOfHandler(handlerName)) {

			final Documentation docuAnnotation = AnnotationUtils
.getAnnotationRecursive(handlerMethod, Documentation.class);
			// Methods marked hide() in their Documentation annotation are left out of the
			// description.
			if (docuAnnotation != null && docuAnnotation.hide()) {
				continue;
			}

			MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);

			String strDocu = "";
			if (docuAnnotation != null)
				strDocu = docuAnnotation.value();

			String strMethodName = analyzedMethod.getMethodName();
			List<ParameterDescription> parameterDescriptions = new LinkedList<>();
			for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos()) {
				// Parameters injected from the HTTP request are filled on the server, not sent by
				// clients, so they are not described.
				if (parameterInfo.isInjectedHttpServletParameter(InjectRequest.class)) {
					continue;
				}
				final String strParameterName = parameterInfo.getParameterName();
				final String strParameterTypeSimple = getTypeString(parameterInfo.getApiRepresentationType());

				boolean isPolymorph = false;
				// A parameter counts as polymorph if any of its annotations is a Polymorph.
				for (Annotation annotation : parameterInfo.getParameterAnnotations()) {
					if (annotation instanceof Polymorph) {
						isPolymorph = true;
						break;
					}
				}
				ParameterDescription d = new ParameterDescription(strParameterName, strParameterTypeSimple, isPolymorph);

				parameterDescriptions.add(d);
			}
			String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType());
			// Return-type polymorphism comes from the method's own annotation, looked up
			// recursively.
			boolean isReturnTypePolymorph = AnnotationUtils.getAnnotationRecursive(handlerMethod, Polymorph.class) != null;
			ReturnTypeDescription returnTypeDescription = new ReturnTypeDescription(strReturnType, isReturnTypePolymorph);
			MethodDescription md = new MethodDescription(handlerName, strMethodName, parameterDescriptions, returnTypeDescription, strDocu);
			methodDescriptions.add(md);
		}
		// Sorting by method name makes the output order independent of the order the invocation
		// manager returns.
		methodDescriptions.sort((d1, d2) -> d1.getMethodName().compareTo(d2.getMethodName()));
		return methodDescriptions;
	}

	/**
	 * Returns null unless the path has at least two segments. Example: "/calc/add/" is trimmed to
	 * "calc/add", giving handler "calc" and method "add"; later segments are ignored. "/calc" or a
	 * missing path info gives no method name.
	 */
	public MethodCall extractMethodCallFromRequest(HttpServletRequest req) throws Exception {
		String strPathInfo = req.getPathInfo();
		if (strPathInfo == null) {
			strPathInfo = "/";
		}
		List<ParameterValue> llParameters = new LinkedList<>();

		String strHandlerName = null;
		String strMethodName = null;

		if (strPathInfo.startsWith("/")) {
			strPathInfo = strPathInfo.substring(1);
		}
		if (strPathInfo.endsWith("/")) {
			strPathInfo = strPathInfo.substring(0, strPathInfo.length() - 1);
		}
		// An empty path splits into one empty string, so the handler name is "" and the method
		// name stays null.
		String[] split = strPathInfo.split("/");
		if (split.length > 0) {
			strHandlerName = split[0];
		}
		if (split.length > 1) {
			strMethodName = split[1];
		}

		if (strHandlerName == null || strMethodName == null) {
			return null;
		}

		final String contentType = req.getHeader("Content-Type");
		// Each multipart part becomes a parameter named after the part, with its input stream as
		// the value.
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			Collection<Part> parts = req.getParts();
			for (Part part : parts) {
				final String name = part.getName();
				final ParameterInfo paramInfo = new ParameterInfo();
				paramInfo.setParameterName(name);
				final ParameterValue parameterValue = new ParameterValue(paramInfo, part.getInputStream());
				llParameters.add(parameterValue);
			}
		} else {
			// Covers the request parameters the servlet container exposes through getParameterMap;
			// only the first value of each name is kept, and an empty array yields a null value.
			for (Map.Entry<String, String[]> paramName2Value : req.getParameterMap().entrySet()) {
				ParameterInfo paramInfo = new ParameterInfo();
				paramInfo.setParameterName(paramName2Value.getKey());
				String[] straValue = paramName2Value.getValue();
				String strValue = null;
				if (straValue.length > 0) {
					strValue = straValue[0]; // For now, ignore multiple values...
				}
				ParameterValue parameterValue = new ParameterValue(paramInfo, strValue);
				llParameters.add(parameterValue);
			}
		}
		return new MethodCall(strHandlerName, strMethodName, llParameters);
	}

	public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			LOG.trace("handleRequest(req={}, ...)", req.getRequestURI());

			String path = req.getPathInfo();
			if (path == null) {
				path = "/";
			}

			// in case of "/", no method was requested
			if ("/".equals(path)) {
				// The version falls back to "VERSION" when the build properties lack
				// project.version.
				final String version = Delight.readBuildProperties().getProperty("project.version", "VERSION");
				resp.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No method requested. Use the documentation feature to get a help page. Add dfki.km.delight:docu-delight-feature: " + version
								+ " to your maven dependencies");
				return;
			}

			// check if the requested "file" has an extension
			int iLastIndexOfPoint = path.lastIndexOf(".");
			if (iLastIndexOfPoint != -1) {
				// if yes, check if the extension's length is smaller than max length
				final int extLen = path.length() - iLastIndexOfPoint;
				if (extLen <= 5) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not handle requested resource (with extension)");
					return;
				}
			}

			HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
			MethodCall methodCall = extractMethodCallFromRequest(req);
			// Null means fewer than two path segments.
			if (methodCall == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			ParameterValue resultInTransportRepresentation = null;
			try {
				// The request and response are passed to the invocation manager keyed by their
				// servlet interfaces.
				final InjectableValues injectableValues = new InjectableValues().add(HttpServletRequest.class, req).add(HttpServletResponse.class,
						resp);
				resultInTransportRepresentation = invocationManager.performCall(methodCall, injectableValues);
			} catch (HandlerNotFoundException hnfe) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, hnfe.getMessage());
				LOG.error("Error:", hnfe);
				return;
			}

			// Set before the entity writes the body.
			resp.setCharacterEncoding("UTF-8");

			if (!(boolean) getConfig().getOption(Option.STRICT_SAME_ORIGIN_POLICY))
				resp.addHeader("Access-Control-Allow-Origin", "*");

			// The entity sets the content type and streams the result in the format its class
			// calls for.
			WritableEntity writableEntity = WritableEntityFactory.createFrom(resultInTransportRepresentation);
			writableEntity.writeTo(resp);

		} catch (Throwable e) {
			LOG.error("Error handling request {}", req.getRequestURI(), e);
			// The exception itself goes to the log only; the caller gets no internal details.
			String errorMessage = "Error handling the request, see the server log";
			resp.setContentType(TEXT_PLAIN_UTF8);
			resp.getOutputStream().print(errorMessage);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}
	}

}
