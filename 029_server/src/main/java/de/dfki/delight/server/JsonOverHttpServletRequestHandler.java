package de.dfki.delight.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.common.Documentation;
import de.dfki.delight.common.InjectableValues;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.common.Polymorph;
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
 * Implementation of the {@link RequestHandler} interface using JSON over HTTP
 */
public class JsonOverHttpServletRequestHandler implements RequestHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class);


    /**
     * {@link DelightConfig} option which if enabled disables the "Access-Control-Allow-Origin: *" header.
     */
    public static final String STRICT_SAME_ORIGIN_POLICY = "STRICT_SAME_ORIGIN_POLICY";

    /**************************************************************************
     * STATIC MEMBERS
     **************************************************************************/
    /**
     * Classpath resource containing the documentation text.
     */
    private static final String DOCUMENTATION_RESOURCE_NAME = "documentation.md";


    static public String getTypeString(Type type)
    {
        String strTypeString = type.toString();

        // Turns Type.toString() output into readable names, e.g. "class [Ljava.lang.String;"
        // becomes "java.lang.String[]" and "class [I" becomes "int[]". The object-array rules run
        // before the primitive ones, and ';' is rewritten to "[]", so only a single array level is
        // mapped; a nested array such as "[[I" keeps one leftover '['.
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


    /**************************************************************************
     * MEMBERS
     **************************************************************************/
    @Inject
    protected HttpServlet m_servlet;

    @Inject
    private HandlerMethodInvocationManager mHandlerMethodInvocationManager;

    @Inject
    protected MethodAnalyzer m_methodAnalyzer;

    @Inject
    protected DelightConfig mConfig;


    /**************************************************************************
     * METHODS
     **************************************************************************/
    public DelightConfig getConfig()
    {
        return mConfig;
    }


    public MethodAnalyzer getMethodAnalyzer()
    {
        return m_methodAnalyzer;
    }


    public HandlerMethodInvocationManager getHandlerMethodInvocationManager()
    {
        return mHandlerMethodInvocationManager;
    }


    /**
     * Returns the URL which can be used as a prefix for building the absolute path of any sub resource of the current HTTP request.
     * 
     * @return trimmed URL without trailing slashes (e.g. no "/" and no "///" are possible)
     */
    protected String getRootURL(final HttpServletRequest req)
    {
        String strRootURL = req.getRequestURL().toString();

        // ensure that strRootURL ends with a slash
        if (!strRootURL.endsWith("/"))
        {
            strRootURL += "/";
        }

        // strip off any path info
        String strPathInfo = req.getPathInfo();

        // assert: strPathInfo == "" or starts with a slash

        int iLastIndexOfHandlerName = -1;
        if (strPathInfo != null)
        {
            // lastIndexOf matches the path info as text at its last occurrence in the URL, so a
            // path info that also occurs earlier in the URL still cuts at the final match; if it
            // is not found, the URL is kept whole.
            iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
        }

        if (iLastIndexOfHandlerName != -1)
        {
            strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
        }

        // ensure that strRootURL ends without having a trailing slash (e.g. no "/" or "///" are possible)

        while (strRootURL.endsWith("/"))
        {
            strRootURL = strRootURL.substring(0, strRootURL.length() - 1);
        }

        return strRootURL;
    }


    protected ContextualizedDocumentation.Context createDocumentationContext()
    {
        return new ContextualizedDocumentation.Context();
    }

    @Override
    public String getDocumentation(ContextualizedDocumentation.Context globalContext) throws Exception
    {
        ContextualizedDocumentation.Context context = createDocumentationContext();
        // The resource is resolved relative to this class's package. A missing resource gives a
        // null stream, which IOUtils rejects. The passed-in global context is not used; a fresh
        // one comes from createDocumentationContext, which subclasses may override.
        try (InputStream is = JsonOverHttpServletRequestHandler.class.getResourceAsStream(DOCUMENTATION_RESOURCE_NAME))
        {
            String doc = IOUtils.toString(is, "utf-8");
            return new ContextualizedDocumentation(context, doc).getText();
        }
    }


    @Override
    public List<MethodDescription> getHandlerInterfaceDescription(final String handlerName) throws Exception
    {
        List<MethodDescription> methodDescriptions = new LinkedList<MethodDescription>();

        HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();

        for (Method handlerMethod : invocationManager.getAvailableMethodsOfHandler(handlerName))
        {
            // The annotation is looked up recursively, so a Documentation with hide set is
            // honoured even when it is not declared directly on this method.
            Documentation docuAnnotation = AnnotationUtils.getAnnotationRecursive(handlerMethod, Documentation.class);

            if (docuAnnotation != null && docuAnnotation.hide())
            {
                continue;
            }

            MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);

            String strDocu = "";
            if (docuAnnotation != null)
            {
                strDocu = docuAnnotation.value();
            }

            String strMethodName = analyzedMethod.getMethodName();

            List<ParameterDescription> parameterDescriptions = new LinkedList<ParameterDescription>();
            for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos())
            {
                // Request and response parameters are filled in on the server and are not part of
                // the client-facing signature.
                if (parameterInfo.isInjectedHttpServletParameter())
                {
                    // those are hidden anyway - skip
                    continue;
                }

                String strParameterName = parameterInfo.getParameterName();
                String strParameterTypeSimple = getTypeString(parameterInfo.getApiRepresentationType());

                boolean isPolymorph = false;
                for (Annotation annotation : parameterInfo.getParameterAnnotations())
                {
                    if (annotation instanceof Polymorph)
                    {
                        isPolymorph = true;
                        break;
                    }
                }

                ParameterDescription d = new ParameterDescription(strParameterName, strParameterTypeSimple, isPolymorph);
                parameterDescriptions.add(d);
            }

            String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType());

            // Return-type polymorphism is taken from a method-level Polymorph annotation, while
            // parameter polymorphism comes from each parameter's own annotations.
            boolean isReturnTypePolymorph = AnnotationUtils.getAnnotationRecursive(handlerMethod, Polymorph.class) != null;

            ReturnTypeDescription returnTypeDescription = new ReturnTypeDescription(strReturnType, isReturnTypePolymorph);
            MethodDescription md = new MethodDescription(handlerName, strMethodName, parameterDescriptions, returnTypeDescription, strDocu);
            methodDescriptions.add(md);
        }

        // Sorting by method name gives a stable listing whatever order the invocation manager
        // returns methods in.
        methodDescriptions.sort((d1, d2) -> d1.getMethodName().compareTo(d2.getMethodName()));

        return methodDescriptions;
    }


    /**
     * Extracts a {@link MethodCall} from an HTTP request. The expected URL shall contain the handler name and method name (separated by a slash) and optionally the method parameters as
     * the query request or as multipart form data.
     * 
     * @param req the HTTP request from which the handler name, method name and method parameters are extracted
     * @return the composed method call, or null if handler name or method name is missing
     */
    public MethodCall extractMethodCallFromRequest(final HttpServletRequest req) throws Exception
    {
        String strPathInfo = req.getPathInfo();
        List<ParameterValue> llParameters = new LinkedList<>();
        String strHandlerName = null;
        String strMethodName = null;

        // example format first level in path info must be the name of the handler
        // second level is the method name
        // 1. remove starting and trailing slash '/'

        if (strPathInfo.startsWith("/"))
        {
            strPathInfo = strPathInfo.substring(1);
        }

        if (strPathInfo.endsWith("/"))
        {
            strPathInfo = strPathInfo.substring(0, strPathInfo.length() - 1);
        }

        // now split path
        String[] split = strPathInfo.split("/");

        if (split.length > 0)
        {
            strHandlerName = split[0];
        }

        if (split.length > 1)
        {
            strMethodName = split[1];
        }

        if (strHandlerName == null || strMethodName == null)
        {
            return null;
        }

        // Check, if it is a file upload request
        // If yes, also iterate over all parameters
        // If the parameter is a file, the binary file content
        // is at hand
        String contentType = req.getHeader("Content-Type");
        // For multipart requests every part, file or not, becomes a stream-valued parameter, and
        // query-string parameters are not read in this branch.
        if (contentType != null && contentType.startsWith("multipart/form-data"))
        {
            // If upload, iterate over all parts to get all parameters / files
            Collection<Part> parts = req.getParts();
            for (Part part : parts)
            {
                String name = part.getName();
                ParameterInfo paramInfo = new ParameterInfo();
                paramInfo.setParameterName(name);
                // parameter value is a stream from the part
                ParameterValue parameterValue = new ParameterValue(paramInfo, part.getInputStream());
                llParameters.add(parameterValue);
            }
        }
        else
        {
            // iterate over all parameters and put them into a ParameterValue object
            for (Map.Entry<String, String[]> paramName2Value : req.getParameterMap().entrySet())
            {
                ParameterInfo paramInfo = new ParameterInfo();
                paramInfo.setParameterName(paramName2Value.getKey());
                String[] straValue = paramName2Value.getValue();
                String strValue = null;
                // Only the first value of a repeated parameter is kept; an empty value array gives
                // a null value.
                if (straValue.length > 0)
                {
                    strValue = straValue[0];
                }
                ParameterValue parameterValue = new ParameterValue(paramInfo, strValue);
                llParameters.add(parameterValue);
            }
        }

        return new MethodCall(strHandlerName, strMethodName, llParameters);
    }


    @Override
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        try
        {
            LOG.trace("handleRequest(req={}, ...)", req.getRequestURI());
            // The option must be present and boolean, otherwise the unboxing cast throws and the
            // request ends with 500.
            if (!(boolean) getConfig().getOption(STRICT_SAME_ORIGIN_POLICY))
            {
                // Set before any error is sent so that cross-origin clients can also read 404
                // replies.
                resp.addHeader("Access-Control-Allow-Origin", "*"); // permit cross-origin requests
            }

            String path = req.getPathInfo();
            if (path == null)
            {
                path = "/";
            }
            // An empty path and the bare root are answered with 404 rather than passed to method
            // extraction.
            if ("/".equals(path))
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "No method requested. Use the documentation feature to get a help page. Add dfki.km.delight:docu-delight-feature:VERSION to your maven dependencies");
                return;
            }

            // A dot within the last five characters (e.g. "/h/m.json", or "/h/m.x" where the dot
            // sits four places from the end) is treated as a static-resource request and answered
            // with 404; a dot earlier in the path, such as one inside a handler name, passes
            // through.
            int iLastIndexOfPoint = path.lastIndexOf(".");
            if (iLastIndexOfPoint != -1)
            {
                // contains extension (or more than one point) check that it is at the end and not too long
                if ((path.length() - iLastIndexOfPoint <= 5))
                {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not handle requested resource (with extension)");
                    return;
                }
            }

            // Try to get the handler and reply with the proper HTTP error code if that failed
            resp.setCharacterEncoding("UTF-8");

            HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();

            MethodCall methodCall = extractMethodCallFromRequest(req);

            if (methodCall == null)
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not handle requested resource");
                return;
            }

            ParameterValue resultInTransportRepresentation = null;
            try
            {
                // Handler methods may declare the servlet request and response as parameters;
                // these are supplied here rather than taken from the request data.
                InjectableValues injectableValues = new InjectableValues().add(HttpServletRequest.class, req).add(HttpServletResponse.class, resp);

                resultInTransportRepresentation = invocationManager.performCall(methodCall, injectableValues);
            }
            catch (HandlerNotFoundException hnfe)
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, hnfe.getMessage());
                LOG.error("Error:", hnfe);
                return;
            }

            // Writing the reply
            WritableEntity writableEntity = WritableEntityFactory.createFrom(resultInTransportRepresentation);
            writableEntity.writeTo(resp);
        }
        catch (Throwable e)
        {
            LOG.error("Error", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error while handling the request");
        }
    }

}
