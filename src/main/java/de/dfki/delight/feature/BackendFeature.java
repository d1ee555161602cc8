package de.dfki.delight.feature;

import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.doc.ContextualizedDocumentation.Context;
import de.dfki.delight.server.util.PatternCache;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * Represents a component that participates in request handling on &quot;backend&quot; side (= servlet).
 * </p>
 */
public interface BackendFeature extends Feature {
	/**
	 * The unchecked cast always holds because every implementor of this interface is a Feature.
	 * Override it to return the class whose FeatureDescriptor annotation should describe this
	 * backend part.
	 */
	default Class<? extends Feature> isPartOfFeature() {
		return (Class<? extends Feature>)getClass();
	}
	
	@Override
	default FeatureDescriptor descriptor() {
		// Returns null when the class given by isPartOfFeature carries no FeatureDescriptor, which
		// makes id(), priority() and paths() fall back to null, 0 and null.
		return isPartOfFeature().getAnnotation(FeatureDescriptor.class);
	}
	
	/**
	 * Checks whether the specified request's URI fits to any of this feature's {@link FeatureDescriptor#paths() paths}
	 * @param request the request to check
	 * @return true when the request's URI starts with any of this feature's paths, or matches one of
	 *         them as a regular expression
	 */
	default boolean matchesPath(final HttpServletRequest request) {
		// getPathInfo returns null for a request to the servlet root, which counts as "/" as in
		// the request handler; paths() returns null without a descriptor.
		final String relpath = request.getPathInfo() == null ? "/" : request.getPathInfo();
		for (String path : paths()) {
			// The prefix test has no segment boundary, so the default path "/" matches every
			// request and "/a" also matches "/ab"; paths with variables end in a pattern.
			if (relpath.startsWith(path) || PatternCache.getPatternFor(path).matcher(relpath).matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>
	 * A relative JAR resource path where to find the documentation of this feature
	 * ({@link #getDocumentationResourceName() resource name} without filename).
	 * </p>
	 * @return the relative documentation resource directory path
	 */
	default String getDocumentationBase() {
		// With no descriptor, id() is null and this yields ".../feature/null".
		return "de/dfki/delight/feature/" + id();
	}
	
	/**
	 * <p>
	 * The relative JAR resource path where to find the documentation of this feature.
	 * </p>
	 * @return the relative documentation resource path
	 */
	default String getDocumentationResourceName() {
		return getDocumentationBase() + "/description.md";
	}
	
	/**
	 * <p>
	 * The raw documentation of this feature. Can be a full document or a snippet to be added to a section or list.
	 * </p>
	 * @return the raw documentation of this feature
	 * @throws Exception
	 */
	default String getDocumentationTemplate() throws Exception {
		final String templateResourceName = getDocumentationResourceName();
		// The resource is resolved through this class's own class loader, so the template must be
		// visible to the loader that loaded the implementing class.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(templateResourceName)) {
			if (is == null) {
				// A missing template is not an error: the fallback text is returned instead of
				// throwing, and it names the resource that was expected.
				return "This feature currently does not have a description template.\n" +
						"To fix this: Add a markdown template resource '" + templateResourceName + "' to the classpath";
			}
			// The template is always decoded as UTF-8, whatever the platform default charset is.
			return IOUtils.toString(is, "utf-8");

		}
	}
	
	/**
	 * <p>
	 * Creates the context to expand this feature's documentation. By default, this is an empty context.
	 * </p>
	 * @param pageContext context of the entire documentation page
	 * @return a context to enrich this feature's documentation template with dynamic data
	 */
	default Context createDocumentationContext(final Context pageContext) {
		return new Context();
	}
	
	/**
	 * <p>
	 * Creates the documentation context ({@link #createDocumentationContext(Context)}, then retrieves the documentation
	 * template ({@link #getDocumentationTemplate()}) and expands it using the created context.
	 * </p>
	 * @param pageContext context of the entire documentation page
	 * @return this feature's expanded documentation
	 * @throws Exception
	 */
	default String getFeatureDocumentation(final Context pageContext) throws Exception {
		// The template is read before the context is built, so a read failure propagates before
		// createDocumentationContext is called.
		final String rawText = getDocumentationTemplate();
		final Context docContext = createDocumentationContext(pageContext);
		return new ContextualizedDocumentation(docContext, rawText).getText();
	}
	
	/**
	 * applies this feature for the given request/response.
	 * @param request the request to process
	 * @param response the response to process
	 * @return the apply feature or not
	 * @throws Exception Exception that was thrown when applying feature
	 */
	boolean applyFeature(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
