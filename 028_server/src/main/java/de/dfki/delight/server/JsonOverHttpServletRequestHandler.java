/*
 * Serves a JSON-over-HTTP service from a servlet. Each request is routed by its URL to one of four
 * targets: a registered handler method, generated HTML or plain-text API documentation, a Java
 * usage page, or a small Maven repository that hands out client jars built at run time.
 * handleRequest derives the root URL and the Maven coordinates first. It then lazily builds the
 * jars (createJars) and the documentation (createDocumentation), keeping both in instance maps
 * keyed by root URL so later requests only print them. Handler calls go through the injected
 * HandlerMethodInvocationManager, and the declared result type picks plain text, octet stream or
 * JSON as the response format. The client jars are compiled from generated interface and client
 * sources and kept in an in-memory file system opened on first use.
 */
package de.dfki.delight.server;

import de.dfki.delight.common.Documentation;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.NamedParameterHandlerMethodInvocationManager;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.common.ParameterValue;
import de.dfki.delight.common.Polymorph;
import de.dfki.delight.util.AnnotationUtils;
import de.dfki.delight.util.CharSequenceCompiler;
import de.dfki.delight.util.ResourceUtilz;
import de.dfki.delight.util.StopWatch;
import de.dfki.delight.util.StringUtils;
import de.dfki.delight.util.TwoValuesBox;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.tools.JavaFileObject;

import org.apache.commons.io.IOUtils;
import org.opencage.lindwurm.memory.MemoryFSProvider;
import org.slf4j.LoggerFactory;

/**
 * Holds lazily filled caches keyed by root URL (documentation pages, jar paths, Java usage page)
 * plus a hit counter per request URL. handleRequest tests each cache for a missing entry before
 * building it, so the build methods run at most once per key unless a build fails.
 */
public class JsonOverHttpServletRequestHandler implements ServletRequestAware
{
   /**
    * Turns a reflected type into the text used both on the documentation page and in generated
    * Java source, by plain text replacements applied in a fixed order. '$' becomes '.', the
    * "interface " and "class " prefixes are dropped, and JVM descriptor array forms are rewritten
    * into Java array syntax.
    */
   public static String getTypeString(Type type)
   {
      // Example: a nested type written as java.util.Map$Entry comes out as java.util.Map.Entry.
      String strTypeString = type.getTypeName();
      //nested class names
      strTypeString = strTypeString.replace('$', '.');

      //interface types
      strTypeString = strTypeString.replace("interface ", "");

      //class types
      strTypeString = strTypeString.replace("class ", "");

      //arrays
      strTypeString = strTypeString.replace("[L", "");
      // With "[Ljava.lang.String;" the previous step leaves "java.lang.String;", and this step
      // yields "java.lang.String[]".
      strTypeString = strTypeString.replace(";", "[]");

      //primitive array types
      strTypeString = strTypeString.replace("[B", "byte[]");
      // Descriptor codes of primitive arrays: "[I" becomes "int[]", "[Z" becomes "boolean[]", and
      // so on for the other six primitive kinds.
      strTypeString = strTypeString.replace("[I", "int[]");
      strTypeString = strTypeString.replace("[J", "long[]");
      strTypeString = strTypeString.replace("[F", "float[]");
      strTypeString = strTypeString.replace("[D", "double[]");
      strTypeString = strTypeString.replace("[Z", "boolean[]");
      strTypeString = strTypeString.replace("[S", "short[]");
      strTypeString = strTypeString.replace("[C", "char[]");

      return strTypeString;
   }

   /**
    * Escapes the five HTML special characters for text inserted into generated pages. '&' is
    * replaced first so that the ampersands of the entities added afterwards are not escaped a
    * second time. A null input returns null.
    */
   private static String escapeHtml(String str)
   {
      if (str == null)
         return null;
      return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }

   /**
    * Sentinel handler name meaning "all handlers". createDocumentation skips no handler when it
    * gets this name, and the name is appended to the root URL as the cache key of the full
    * listing. handleRequest also falls back to it for unknown handler names.
    */
   private static final String allHandlers = "AllHandlers__§§<>";

   /**
    * HTML documentation keyed by root URL plus handler name (or plus the sentinel).
    * createDocumentation fills it, printDocumentation reads it, and a missing key is what makes
    * handleRequest rebuild it.
    */
   private HashMap<String, String> m_hsHandlerName2HtmlDocuString = new HashMap<String, String>();

   /**
    * Plain-text counterpart of the HTML map with the same keys. It is served when the Accept
    * header is exactly text/plain.
    */
   private HashMap<String, String> m_hsHandlerName2PlainDocuString = new HashMap<String, String>();

   /**
    * Path of the generated binary client jar in the in-memory file system, per root URL. It is set
    * only after createJars completes without an exception, so an absent entry makes the next
    * documentation or repository request try the build again.
    */
   private HashMap<String, Path> m_hsRootUrl2BinaryJar = new HashMap<>();

   /**
    * Source jar paths, recorded together with the binary jar map.
    */
   private HashMap<String, Path> m_hsRootUrl2SourceJar = new HashMap<>();

   /**
    * Hit count per full request URL since this instance was created. The map is concurrent so the
    * merge in handleRequest can run from parallel requests.
    */
   private Map<String, Long> m_hsUrl2RequestsSinceStartup = new ConcurrentHashMap<>();

   /**
    * Creation time of this instance. It is used for the uptime shown in the request log and as the
    * fixed timestamp of the served Maven snapshot, so every repository request within one run
    * reports the same snapshot version.
    */
   private Date m_initDate = new Date();

   /**
    * Created on the first call of openJarInMemory and reused for every jar after that.
    */
   private FileSystem m_memoryFS = null;

   /**
    * Turns a reflected handler method into the MethodSignature whose parameter and return infos
    * feed both the documentation and the generated interfaces.
    */
   @Inject
   private MethodAnalyzer m_methodAnalyzer;

   /**
    * Source of the init parameters for the Maven coordinates and for the runtime dependency
    * version written into the pom.
    */
   @Inject
   protected HttpServlet m_servlet;

   /**
    * Entry names already written, each prefixed with the identity hash of its target
    * JarOutputStream so that the same path may occur once in each jar. add2Jar uses it to drop
    * repeats, such as a dependency class shared by two handlers. Entries are never removed.
    */
   private HashSet<String> m_sJarEntryNames = new HashSet<>();

   /**
    * Java usage page per root URL, built once by printJavaDocu.
    */
   private Map<String, String> m_hsRootUrl2JavaDocuString = new ConcurrentHashMap<>();

   /**
    * Registry and dispatcher of handlers. Every handler listing and every method call goes through
    * it via getHandlerMethodInvocationManager.
    */
   @Inject
   private HandlerMethodInvocationManager mHandlerMethodInvocationManager;

   /**
    * Copies a stream into a new jar entry unless the same path was already added to this jar
    * stream; in that case the input is only closed and nothing is written. The input stream is
    * closed on both paths, while the jar stream stays open for further entries.
    */
   protected void add2Jar(String strSourcePath, InputStream sourceInputStream, JarOutputStream jarOutputStream)
      throws IOException
   {
      BufferedInputStream in = null;
      try
      {
         // Normalized first, so the duplicate key and the entry name both use '/', the separator
         // jar entry names expect.
         strSourcePath = strSourcePath.replace("\\", "/");

         //test, if already existent
         if (!m_sJarEntryNames.add(System.identityHashCode(jarOutputStream) + "_" + strSourcePath))
         {
            // Reached when Set.add reports a repeat, for example a second
            // "clients/CalcInterface.class" for the same jar. Putting the same entry name twice
            // into a JarOutputStream would fail with a ZipException.
            sourceInputStream.close();
            return;
         }

         JarEntry entry = new JarEntry(strSourcePath);
         // The entry timestamp is the time of the build, not the time of any source file.
         entry.setTime(System.currentTimeMillis());
         jarOutputStream.putNextEntry(entry);
         in = new BufferedInputStream(sourceInputStream);

         // Copies in 1 KB chunks until read returns -1. Only the count actually read is written,
         // so a short final chunk adds no stale bytes.
         byte[] buffer = new byte[1024];
         while (true)
         {
            int count = in.read(buffer);
            if (count == -1)
               break;
            jarOutputStream.write(buffer, 0, count);
         }
         // Closes only the entry, so later add2Jar calls can append further entries to the same
         // jar.
         jarOutputStream.closeEntry();
      }
      finally
      {
         // Closing the buffered wrapper also closes the caller's stream.
         if (in != null)
            in.close();
      }
   }

   protected void createDocumentation(HttpServletRequest req, String strHandlerName2Show) throws Exception
   {
      //create documentation
      StringBuilder strbDocuHtml = new StringBuilder();
      StringBuilder strbDocuPlain = new StringBuilder();
      //
      String strRootURL = getRootURL(req);
      // The raw root URL goes into the plain text and the escaped one into the HTML.
      String strRootURLHtml = escapeHtml(strRootURL);
      strbDocuHtml.append(//
      "<html><body style=\"font-family:Veranda,Arial,Helvetica,sans-serif;font-size: 1em;font-weight:normal;\">"//
         + "<span style=\"font-weight:bold;font-size:1.2em;\">Welcome to the delight JSON over HTTP servlet</span>"//
         + "<br><br>"//
         + "As follows, offered handlers with method invocation signatures."//
         + "<br>"//
         + "<ul>"//
         + "<li>URL schema: " + strRootURLHtml + "/handlerName/methodName?parameter1=value1&amp;parameterN=valueN..." + "</li>"//
         + "<li>Primitive types (numbers, strings and boolean) will be transported as-is, all other (complex) types will be converted "//
         + "into JSON representation</li>"//
         + "<li>null String values are represented with the zero byte (ASCII 0 / NUL). Specify it with Url encoding: '?parameterNull=%00'. Certain other languages: 'char nullValue = (char)0'</li>"//
         + "<li>POST and GET is possible</li>"//
         + "<li>You <strong>cannot</strong> ommit parameters in a request - all are needed by the server to find the request associated method."//
         + " Simply set empty string and list values (e.g. parameter1=&amp;parameter2=[ ]&amp;parameterN=...).</li>"//
         + "<li>Big data transfers (e.g. file uploads and downloads) are supported by InputStream parameters and return types. The HTTP return values are "//
         + "streams with type application/octet-stream, the parameters must be specified as multipart message parts (InputStream parameters as"//
         + " 'application/octet-stream' part, all others as as 'application/x-www-form-urlencoded; charset=UTF-8' part).</li>"//
         + "<li>All parameters can be specified either as HTTP parameters or multipart message parts. Mixing is not possible.</li>"//
         + "</ul>"//
         + "Java users may feel comfortable <a href=\"" + strRootURLHtml + "/javadocu.html\"" + ">here</a>.");

      HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
      Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();
      // Copied into a TreeSet so handlers appear in alphabetical order whatever the order of the
      // registry's map.
      Set<String> sHandlerNames = new TreeSet<String>(hsHandlerName2Instance.keySet());
      // A handler is skipped only when the sentinel was not requested and its name differs from
      // the requested one.
      for (String strHandlerName : sHandlerNames)
      {
         //handler name specified, and others ignored
         if (!allHandlers.equals(strHandlerName2Show))
            if (!strHandlerName.equals(strHandlerName2Show))
               continue;

         Object handlerInstance = hsHandlerName2Instance.get(strHandlerName);

         strbDocuHtml.append("<br><br><br><span style=\"font-weight:bold;font-size:1.2em;\">" + strHandlerName + "</span>");

         // One pair of TreeMaps per handler, so methods print in sort-key order rather than in the
         // unspecified order returned by getMethods.
         TreeMap<String, StringBuilder> tmMethodSortString2docTextHtml = new TreeMap<>();
         TreeMap<String, StringBuilder> tmMethodSortString2docTextPlain = new TreeMap<>();

         for (Method handlerMethod : handlerInstance.getClass().getMethods())
         {
            // ignore inherited Object methods
            if (handlerMethod.getDeclaringClass().equals(Object.class))
               continue;
            //
            // these are internal postconstructs
            if (handlerMethod.getAnnotation(PreDestroy.class) != null || handlerMethod.getAnnotation(PostConstruct.class) != null)
               continue;
            //
            // ignore if annotated with @Documentation AND hide = true
            Documentation docuAnnotation = AnnotationUtils.getAnnotationRecursive(handlerMethod, Documentation.class);
            if (docuAnnotation != null && docuAnnotation.hide())
               continue;

            // create documentation
            StringBuilder strbInfo4MethodHtml = new StringBuilder();
            StringBuilder strbInfo4MethodPlain = new StringBuilder();
            //
            MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);
            strbInfo4MethodHtml.append("<br>");
            String strDocu = null;
            //
            // get documentation string
            {
               if (docuAnnotation != null)
               {
                  strDocu = docuAnnotation.value();
               }
            }
            //
            // documentation string available, write out
            if (strDocu != null)
               strbInfo4MethodHtml.append("<br>").append(strDocu);
            // 
            String strMethodName = analyzedMethod.getMethodName();
            strbInfo4MethodHtml.append("<br>").append("<span style=\"font-weight:bold;color:#444444\">").append(strRootURLHtml).append("/")
               .append(strHandlerName).append('/').append(strMethodName);
            strbInfo4MethodPlain.append(strRootURL).append("/").append(strHandlerName).append('/').append(strMethodName);
            // i counts only the parameters actually written. The first visible one therefore gets
            // '?' and later ones '&' (written as &amp; in HTML), even when an injected servlet
            // parameter came first.
            int i = 0;
            for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos())
            {
               // skip injected http servlet parameters
               if (NamedParameterHandlerMethodInvocationManager.isInjectedHttpServletParameter(parameterInfo))
                  continue;
               // skip injected http servlet parameters end //
               //
               if (i++ == 0)
               {
                  strbInfo4MethodHtml.append("?");
                  strbInfo4MethodPlain.append("?");
               }
               else
               {
                  strbInfo4MethodHtml.append("&amp;");
                  strbInfo4MethodPlain.append("&");
               }
               String strParameterName = parameterInfo.getParameterName();
               // replaceAll strips every package or outer-type prefix, so
               // java.util.List<java.lang.String> becomes List<String>. The HTML copy then escapes
               // the angle brackets so that generics show as text.
               String strParameterTypeSimple = getTypeString(parameterInfo.getApiRepresentationType()).replaceAll("\\w+\\.", "");
               strbInfo4MethodHtml.append(strParameterName).append("=").append(strParameterTypeSimple.replace("<", "&lt;").replace(">", "&gt;"));
               strbInfo4MethodPlain.append(strParameterName).append("=").append(strParameterTypeSimple);
               // Appends "(polymorph)" once per parameter, even if the annotation list holds
               // @Polymorph more than once, because the loop breaks at the first match.
               for (Annotation annotation : parameterInfo.getParameterAnnotation())
               {
                  if (annotation instanceof Polymorph)
                  {
                     strbInfo4MethodHtml.append("(polymorph)");
                     strbInfo4MethodPlain.append("(polymorph)");
                     break;
                  }
               }
            }
            // The return type is shortened the same way, e.g. java.util.Map<java.lang.String,
            // java.lang.Integer> becomes Map<String, Integer>.
            String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType()).replaceAll("\\w+\\.", "");
            strbInfo4MethodHtml.append(" &rArr; ").append(strReturnType.replace("<", "&lt;").replace(">", "&gt;"));
            strbInfo4MethodPlain.append(" => ").append(strReturnType);
            // @Polymorph on the method itself, looked up through AnnotationUtils, is marked after
            // the return type.
            if (AnnotationUtils.getAnnotationRecursive(handlerMethod, Polymorph.class) != null)
            {
               strbInfo4MethodHtml.append("(polymorph)");
               strbInfo4MethodPlain.append("(polymorph)");
            }
            strbInfo4MethodHtml.append("</span>");
            strbInfo4MethodPlain.append("\n");
            //
            String str4Sort = strMethodName + handlerMethod.getParameterTypes().length + handlerMethod.toString();
            // The sort key is the method name, then the parameter count, then the full
            // Method.toString text. Overloads thus group by name, and the signature text keeps
            // distinct overloads from overwriting each other in the TreeMap.
            tmMethodSortString2docTextHtml.put(str4Sort, strbInfo4MethodHtml);
            tmMethodSortString2docTextPlain.put(str4Sort, strbInfo4MethodPlain);
         }
         //
         for (StringBuilder docText4Method : tmMethodSortString2docTextHtml.values())
            strbDocuHtml.append(docText4Method);
         //
         for (StringBuilder docText4Method : tmMethodSortString2docTextPlain.values())
            strbDocuPlain.append(docText4Method);
      }
      //
      strbDocuHtml.append("</body></html>");
      //
      m_hsHandlerName2HtmlDocuString.put(strRootURL + strHandlerName2Show, strbDocuHtml.toString());
      // Both texts are cached under root URL plus the requested name, the key that
      // printDocumentation and handleRequest look up. A later call with the same key rebuilds and
      // replaces the entry.
      m_hsHandlerName2PlainDocuString.put(strRootURL + strHandlerName2Show, strbDocuPlain.toString());
   }

   /**
    * For each handler this generates a Java interface mirroring its visible methods and a client
    * class with a lazily created singleton. Both are compiled at run time; class files go into a
    * binary jar and sources into a source jar, both in the in-memory file system. Class files the
    * handler's methods depend on are added to the binary jar as well. Any exception is logged as a
    * warning and leaves both jar maps without an entry for this root URL. The finally block closes
    * both streams quietly in every case.
    */
   protected void createJars(HttpServletRequest req)
   {
      JarOutputStream osBinaryJar = null;
      JarOutputStream osSourceJar = null;
      try
      {
         String strRootURL = getRootURL(req);

         HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
         Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();
         Set<String> sHandlerNames = new TreeSet<String>(hsHandlerName2Instance.keySet());

         // Jar names come from the root URL with each non-word character turned into '_', so each
         // root URL gets its own pair of in-memory files. A root URL ending in "/my-service" gives
         // a name ending in "_my_servicebinary.jar".
         String strBinaryJarName = "/" + strRootURL.replaceAll("\\W", "_") + "binary.jar";
         String strSourceJarName = "/" + strRootURL.replaceAll("\\W", "_") + "source.jar";
         // Every generated type goes into this package, which also prefixes its path inside the
         // jars.
         String strPackage = "clients";
         osBinaryJar = openJarInMemory(strBinaryJarName);
         osSourceJar = openJarInMemory(strSourceJarName);

         for (String strHandlerName : sHandlerNames)
         {
            Object handlerInstance = hsHandlerName2Instance.get(strHandlerName);
            //
            StringBuilder strbHandlerInterfaceSource = new StringBuilder();
            //
            // create handler interface
            strbHandlerInterfaceSource.append("package " + strPackage + ";");
            strbHandlerInterfaceSource.append("\nimport javax.inject.Named;");
            strbHandlerInterfaceSource.append("\npublic interface ");
            // Upper-cases the first character of the handler name, so handler "calc" gives
            // CalcInterface and CalcClient. printJavaDocu derives the same names in the same way,
            // so the names on the usage page match the jar contents.
            String strInterfaceClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Interface";
            String strClientClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Client";
            strbHandlerInterfaceSource.append(strInterfaceClassName);
            strbHandlerInterfaceSource.append("\n{");
            //
            for (Method handlerMethod : handlerInstance.getClass().getMethods())
            {
               // ignore inherited Object methods
               if (handlerMethod.getDeclaringClass().equals(Object.class))
                  continue;
               //
               // these are internal postconstructs
               if (handlerMethod.getAnnotation(PreDestroy.class) != null || handlerMethod.getAnnotation(PostConstruct.class) != null)
                  continue;
               //
               // ignore if annotated with @Documentation AND hide = true
               Documentation docuAnnotation = handlerMethod.getAnnotation(Documentation.class);
               // Same three method filters as in createDocumentation. Here @Documentation is read
               // directly from the method with getAnnotation.
               if (docuAnnotation != null && docuAnnotation.hide())
                  continue;
               //
               MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);
               strbHandlerInterfaceSource.append("\n\n\n    ");
               String strDocu = null;
               //
               // get documentation string
               {
                  if (docuAnnotation != null)
                  {
                     // Multi-line documentation becomes a Javadoc block: "* " is inserted after
                     // each newline, so "a\nb" turns into the two lines "* a" and "* b".
                     strDocu = docuAnnotation.value();
                  }
               }
               //
               // documentation string available, write out
               if (strDocu != null)
                  strbHandlerInterfaceSource.append("/**\n    ").append("* " + strDocu.replaceAll("\n", "\n\\* ")).append("\n    **/\n    ");
               // 
               String strMethodName = analyzedMethod.getMethodName();
               // Interface types keep the full names from getTypeString, unlike the shortened
               // names on the documentation page, so the generated source compiles without
               // imports.
               String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType());
               strbHandlerInterfaceSource.append("public ").append(strReturnType).append(' ').append(strMethodName).append('(');
               // i counts written parameters only, so the ", " separator is placed correctly even
               // when injected servlet parameters are skipped.
               int i = 0;
               for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos())
               {
                  // skip injected http servlet parameters
                  if (NamedParameterHandlerMethodInvocationManager.isInjectedHttpServletParameter(parameterInfo))
                     continue;
                  // skip injected http servlet parameters end //
                  //
                  if (i++ != 0)
                     strbHandlerInterfaceSource.append(", ");
                  String strParameterName = parameterInfo.getParameterName();
                  String strParameterType = getTypeString(parameterInfo.getApiRepresentationType());
                  // Each parameter carries @Named with its HTTP parameter name. javax.inject.Named
                  // is retained at run time, so the name stays readable by reflection on the
                  // compiled interface.
                  strbHandlerInterfaceSource.append("@Named(\"" + strParameterName + "\")").append(strParameterType).append(' ')
                     .append(strParameterName);
               }
               strbHandlerInterfaceSource.append(");");
            }
            strbHandlerInterfaceSource.append("\n}");
            //
            // create file paths
            String strInterfaceClassFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
            // Entry paths take the form "clients/CalcInterface.class" and
            // "clients/CalcInterface.java".
            String strInterfaceSourceFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension;
            String strClientClassFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
            String strClientSourceFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension;
            //
            // create client source
            StringBuilder strbClientSource = new StringBuilder();
            strbClientSource.append("package " + strPackage + ";");
            strbClientSource.append("\npublic class " + strClientClassName + "\n{");
            //
            strbClientSource.append("\n   static protected " + strPackage + "." + strInterfaceClassName + " m_singleton;\n");
            //
            strbClientSource.append("\n   public static " + strPackage + "." + strInterfaceClassName
               + " getInstance() throws de.dfki.delight.DelightException\n   {");//
            // The generated getInstance creates the client on its first call and then keeps it in
            // a static field. It connects to the root URL of the request that triggered the jar
            // build.
            strbClientSource.append("\n      if(m_singleton==null)");
            strbClientSource.append("\n      {");
            strbClientSource.append("\n         de.dfki.delight.Delight delight = new de.dfki.delight.Delight(de.dfki.delight.DelightConfigFinder.getDefaultConfig());");
            strbClientSource.append("\n         m_singleton = delight.connectingTo(\"" + strRootURL + "\").usingApi(\"" + strHandlerName + "\", " + strPackage
               + "." + strInterfaceClassName + ".class);");
            strbClientSource.append("\n      }\n");
            //
            strbClientSource.append("\n      return m_singleton;");
            strbClientSource.append("\n   }");
            strbClientSource.append("\n}");
            //
            // compile classes
            LinkedList<String> llOptions = new LinkedList<>();
            // Compiler options are -g for debug information and a classpath made of
            // java.class.path. When the available class loader is a URLClassLoader, each of its
            // URLs is appended as a file path, separated by the platform path separator.
            StringBuilder strbClassPath = new StringBuilder();
            llOptions.add("-g");
            llOptions.add("-cp");
            strbClassPath.append(System.getProperty("java.class.path"));
            ClassLoader classLoader = ResourceUtilz.getAvailableClassLoader();
            if (classLoader instanceof URLClassLoader)
            {
               for (URL url : ((URLClassLoader) classLoader).getURLs())
               {
                  strbClassPath.append(System.getProperty("path.separator"));
                  strbClassPath.append(new File(url.getPath()));
               }
            }
            llOptions.add(strbClassPath.toString());
            //
            LinkedHashMap<String, CharSequence> hsClassName2Source = new LinkedHashMap<>();
            hsClassName2Source.put(strPackage + "." + strInterfaceClassName, strbHandlerInterfaceSource);
            hsClassName2Source.put(strPackage + "." + strClientClassName, strbClientSource);
            //
            CharSequenceCompiler charSequenceCompiler = new CharSequenceCompiler<>(classLoader, llOptions);
            // Interface and client are compiled in one run, in the insertion order of the
            // LinkedHashMap; the client source refers to the interface type.
            charSequenceCompiler.compile(hsClassName2Source, null);
            //
            // add compiled classes
            InputStream isInterface = charSequenceCompiler.getClassLoader().getResourceAsStream(strInterfaceClassFilePath);
            // The compiled class bytes are read back from the compiler's class loader by their jar
            // path.
            add2Jar(strInterfaceClassFilePath, isInterface, osBinaryJar);
            //
            ByteArrayInputStream isHandlerInterfaceSource = new ByteArrayInputStream(strbHandlerInterfaceSource.toString().getBytes("UTF-8"));
            // Sources are stored as the UTF-8 bytes of the generated text.
            add2Jar(strInterfaceSourceFilePath, isHandlerInterfaceSource, osSourceJar);
            //            
            InputStream isClient = charSequenceCompiler.getClassLoader().getResourceAsStream(strClientClassFilePath);
            add2Jar(strClientClassFilePath, isClient, osBinaryJar);
            //
            add2Jar(strClientSourceFilePath, new ByteArrayInputStream(strbClientSource.toString().getBytes("UTF-8")), osSourceJar);
            //
            // find and add dependency classes
            {
               // Classes the handler's methods depend on, as reported by ResourceUtilz, are copied
               // into the binary jar when a class file is found. Those without a resource are
               // skipped, and add2Jar drops repeats across handlers.
               Set<String> dependencyClassNames4handler = ResourceUtilz.getMethodDependencyClassNames(handlerInstance.getClass(), true);
               //
               // now add the class files of requred dependencies to the interface jar               
               for (String strdependClassName : dependencyClassNames4handler)
               {
                  String strPath4Class = strdependClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
                  InputStream isClass = ResourceUtilz.getResource(strPath4Class);
                  if (isClass == null)
                     continue;
                  add2Jar(strPath4Class, isClass, osBinaryJar);
               }
            }
         }
         //
         // close and flush jars         
         osBinaryJar.flush();
         // The jars are closed before their paths are recorded, so the stored files are complete.
         // The quiet closes in the finally block then act on already closed streams, or clean up
         // after an exception.
         osBinaryJar.close();
         osSourceJar.flush();
         osSourceJar.close();
         //
         // save jars for further down answering requests         
         m_hsRootUrl2BinaryJar.put(strRootURL, m_memoryFS.getPath(strBinaryJarName));
         // Recorded only after a full build, so a failed build is retried by the next request that
         // finds no entry here.
         m_hsRootUrl2SourceJar.put(strRootURL, m_memoryFS.getPath(strSourceJarName));
      }
      catch (Exception e)
      {
         // Logged only as a warning. Callers go on to build and print documentation, while jar
         // requests for this root URL find no stored path.
         Logger.getLogger(JsonOverHttpServletRequestHandler.class.getName()).log(Level.WARNING,
            "Error while creating the dynamic client jars. Maybe the service doesn't run with an java SDK, which is necessary for compiling the clients?",
            e);
      }
      finally
      {
         IOUtils.closeQuietly(osBinaryJar);
         IOUtils.closeQuietly(osSourceJar);
      }
   }

   public HandlerMethodInvocationManager getHandlerMethodInvocationManager()
   {
      return mHandlerMethodInvocationManager;
   }

   /**
    * Returns the servlet's root URL without a trailing slash. A '/' is appended, the last
    * occurrence of the path info is cut off, then all trailing slashes are removed. For a request
    * URL ending in "/service/calc/add" with path info "/calc/add", the cut leaves an URL ending in
    * "/service". Without path info only the trailing slashes are removed.
    */
   protected String getRootURL(HttpServletRequest req)
   {
      // get root URL without last slash
      String strRootURL = req.getRequestURL().toString();
      if (!strRootURL.endsWith("/"))
         strRootURL = strRootURL + "/";
      String strPathInfo = req.getPathInfo();
      int iLastIndexOfHandlerName = -1;
      if (strPathInfo != null)
         iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
      if (iLastIndexOfHandlerName != -1)
         strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
      //
      while (strRootURL.endsWith("/"))
         strRootURL = strRootURL.substring(0, strRootURL.length() - 1);
      // get rid of the last slash in the root URL end //
      return strRootURL;
   }

   /**
    * Single entry point for every request. It counts the request, sets CORS and UTF-8, and derives
    * the root URL and Maven coordinates. It then tries in order: the Maven repository paths,
    * /javadocu.html, the servlet root, documentation paths, and finally a handler method call.
    * Each branch returns after writing its response. A Throwable from any branch becomes a 500
    * response and is logged.
    */
   public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception
   {
      // from here on a (URL-) path-info separated by an additional slash '/' MUST contain 
      // the message handler name first and the specific method name secondly:
      // e.g. localhost:8080/service/handlerName/methodName
      try
      {
         //count requests
         Long lRequestsSinceStartup = m_hsUrl2RequestsSinceStartup.merge(req.getRequestURL().toString(), 1L, Long::sum);
         //give output on interesting request numbers
         if (lRequestsSinceStartup % 1000 == 0)
         {
            // Every 1000th hit on one URL (that URL's own count, not the total) logs all URL
            // counts together with the uptime. They are sorted with Collections.reverseOrder over
            // TwoValuesBox's natural ordering, with the count as first value.
            ArrayList<TwoValuesBox<Long, String>> alRequestCount2Request = new ArrayList<>();
            for (Map.Entry<String, Long> request2Count : m_hsUrl2RequestsSinceStartup.entrySet())
               alRequestCount2Request.add(new TwoValuesBox<Long, String>(request2Count.getValue(), request2Count.getKey()));
            Collections.sort(alRequestCount2Request, Collections.reverseOrder());
            StringBuilder strbInfo = new StringBuilder();
            for (TwoValuesBox<Long, String> count2Request : alRequestCount2Request)
               strbInfo.append(count2Request.getFirst()).append(": ").append(count2Request.getSecond()).append('\n');
            Logger.getLogger(JsonOverHttpServletRequestHandler.class.getName()).info(
               "requests since startup (uptime " + StopWatch.formatTimeDistance(System.currentTimeMillis() - m_initDate.getTime()) + "): " + strbInfo);
         }

         //
         // allow cross origin resource sharing
         resp.addHeader("Access-Control-Allow-Origin", "*");

         //
         // set encoding to UTF-8
         resp.setCharacterEncoding("UTF-8");

         // get maven version and others
         String strRootURL = getRootURL(req);
         //
         String strGroupId = m_servlet.getInitParameter("microMvnGroupId");
         // Maven coordinates come from servlet init parameters, with defaults derived from the
         // root URL when a parameter is blank. Without any parameter, a root URL ending in
         // "/service" gives groupId "service", then artifactId "serviceServiceInterface", then
         // groupId "serviceGroup", and version "fluent-SNAPSHOT".
         if (StringUtils.nullOrWhitespace(strGroupId))
         {
            // Takes the last path segment of the root URL and turns ':' and '.' into '_'. A root
            // URL with no path, ending in host:8080, gives host_8080, so the name cannot be split
            // into several group path segments.
            strGroupId = strRootURL.substring(strRootURL.lastIndexOf('/') + 1).replaceAll("[:.]", "_");
         }
         //
         String strArtifactId = m_servlet.getInitParameter("microMvnArtifactId");
         if (StringUtils.nullOrWhitespace(strArtifactId))
         {
            // Derived before the "Group" suffix is added below, so the artifactId keeps the bare
            // name.
            strArtifactId = strGroupId + "ServiceInterface";
         }
         //
         // distinct service groupId and interface groupId names (hopefully)
         if (StringUtils.nullOrWhitespace(m_servlet.getInitParameter("microMvnGroupId")))
         {
            // Tests the init parameter again rather than strGroupId, so a configured groupId is
            // never changed.
            strGroupId = strGroupId + "Group";
         }
         //
         String strVersion = m_servlet.getInitParameter("microMvnVersion");
         if (StringUtils.nullOrWhitespace(strVersion))
         {
            strVersion = "fluent-SNAPSHOT";
         }
         //
         String strMvnBaseURL = strRootURL + "/" + strGroupId.replace('.', '/') + "/" + strArtifactId + "/" + strVersion + "/";
         //
         // a maven repository request
         if (req.getRequestURL().toString().startsWith(strMvnBaseURL))
         {
            // Any URL below root/groupPath/artifactId/version/ is a repository request, where the
            // dots of the groupId become '/'. Jars and the full documentation are built first if
            // this root URL has none yet; then processMvnRepoRequest picks the file.
            if (m_hsRootUrl2BinaryJar.get(strRootURL) == null)
               createJars(req);
            //
            if (m_hsHandlerName2HtmlDocuString.get(strRootURL + allHandlers) == null)
               createDocumentation(req, allHandlers);
            //
            processMvnRepoRequest(req, resp, strMvnBaseURL, strGroupId, strArtifactId, strVersion);
            //
            return;
         }//maven repo request end

         //java doku
         if (req.getRequestURL().toString().equals(getRootURL(req) + "/javadocu.html"))
         {
            // The URL is compared for equality, so only exactly root + "/javadocu.html" shows the
            // Java usage page. That page is cached per root URL and does not build the jars.
            printJavaDocu(resp, strRootURL, strMvnBaseURL, strGroupId, strArtifactId, strVersion);
            return;
         }// java doku end

         String strPathInfo = req.getPathInfo();
         //root of servlet
         if (StringUtils.nullOrWhitespace(strPathInfo))
         {
            // An empty or missing path info is the servlet root. On the first visit this builds
            // the jars and the full documentation, then prints the full listing.
            if (m_hsRootUrl2BinaryJar.get(strRootURL) == null)
               createJars(req);
            //
            if (m_hsHandlerName2HtmlDocuString.get(strRootURL + allHandlers) == null)
               createDocumentation(req, allHandlers);
            //
            printDocumentation(req, resp, allHandlers);
            return;
         }
         //root of servlet end.

         //call of handler interface methods

         //get parameter values, if present
         List<ParameterValue> llParameters = new LinkedList<ParameterValue>();
         String strHandlerName = null;
         String strMethodName = null;
         {

            // remove the leading slash, if present
            if (strPathInfo.startsWith("/"))
               strPathInfo = strPathInfo.substring(1);
            // remove the trailing slash, if present
            if (strPathInfo.endsWith("/"))
               strPathInfo = strPathInfo.substring(0, strPathInfo.length() - 1);
            //

            //get handler name & method name (assuming URL like localhost:8080/service/handlerName/methodName)
            String[] split = strPathInfo.split("/");
            // After one leading and one trailing slash are trimmed, "/calc/add/" becomes
            // "calc/add" and splits into handler "calc" and method "add". "calc" alone leaves the
            // method name null.
            if (split.length > 0)
               strHandlerName = split[0];
            if (split.length > 1)
               strMethodName = split[1];
            //
            //only handler name (or more than one slash) specified: show documentation
            if (strPathInfo.indexOf("/") == -1 || strPathInfo.indexOf("/") != strPathInfo.lastIndexOf("/"))
            {
               // Documentation is shown when the trimmed path has no slash ("calc") or two or more
               // slashes ("calc/add/x"). Exactly one slash means a method call.
               if (m_hsRootUrl2BinaryJar.get(strRootURL) == null)
                  createJars(req);
               // A missing or unregistered handler name falls back to the full listing, so
               // documentation cache keys are limited to registered names plus the sentinel.
               if (strHandlerName == null || !getHandlerMethodInvocationManager().getRegisteredHandlers().containsKey(strHandlerName))
                  strHandlerName = allHandlers;
               //
               if (m_hsHandlerName2HtmlDocuString.get(strRootURL + strHandlerName) == null)
                  createDocumentation(req, strHandlerName);
               //
               printDocumentation(req, resp, strHandlerName);
               //
               return;
            }

            //
            // Retrieve the parameter map
            // check if we got a multipart request
            String contentType = req.getHeader("Content-Type");
            // A multipart request takes every parameter from its parts, each passed on as a raw
            // InputStream with only its name set. Query or form parameters are not read in this
            // case.
            if (contentType != null && contentType.startsWith("multipart/form-data"))
            {
               Collection<Part> parts = req.getParts();
               for (Part part : parts)
               {
                  String name = part.getName();
                  ParameterInfo paramInfo = new ParameterInfo();
                  paramInfo.setParameterName(name);
                  ParameterValue parameterValue = new ParameterValue(paramInfo, part.getInputStream());
                  llParameters.add(parameterValue);
               }
            }
            else
            {
               // return java.util.Map<String, String[]> for url encoded POST 
               // or GET requests               
               for (Map.Entry<String, String[]> paramName2Value : req.getParameterMap().entrySet())
               {
                  // For GET or URL-encoded POST only the first value of a repeated parameter is
                  // passed on, and a parameter with an empty value array becomes null.
                  ParameterInfo paramInfo = new ParameterInfo();
                  paramInfo.setParameterName(paramName2Value.getKey());
                  String[] straValue = paramName2Value.getValue();
                  String strValue = null;
                  if (straValue.length > 0)
                     strValue = straValue[0];
                  ParameterValue parameterValue = new ParameterValue(paramInfo, strValue);
                  llParameters.add(parameterValue);
               }
            }
         }

         //invoke handler and method with parameter values, if present
         {
            HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();

            // performCall selects handler and method from the names and the named values. It
            // returns the result in its transport form, whose ParameterInfo tells which API type
            // the method declared.
            ParameterValue resultInTransportRepresentation = invocationManager.performCall(strHandlerName, strMethodName, llParameters, req, resp);

            Class<?> apiRepClass = resultInTransportRepresentation.getParameterInfo().getApiRepresentationClass();

            // handle primitive types and string             
            if (apiRepClass.equals(void.class) || apiRepClass.equals(String.class) || apiRepClass.equals(Short.TYPE) || apiRepClass.equals(Short.class)
               || apiRepClass.equals(Integer.TYPE) || apiRepClass.equals(Integer.class) || apiRepClass.equals(Long.TYPE) || apiRepClass.equals(Long.class)
               || apiRepClass.equals(Float.TYPE) || apiRepClass.equals(Float.class) || apiRepClass.equals(Double.TYPE) || apiRepClass.equals(Double.class)
               || apiRepClass.equals(Character.TYPE) || apiRepClass.equals(Character.class) || apiRepClass.equals(Byte.TYPE) || apiRepClass.equals(Byte.class)
               || apiRepClass.equals(Boolean.TYPE) || apiRepClass.equals(Boolean.class))
            {
               // Primitives, their wrappers, String and void are written as text/plain, using
               // toString of the transported value.
               resp.setContentType("text/plain; charset=utf-8");
               resp.getWriter().print(resultInTransportRepresentation.getValue().toString());
               resp.getWriter().flush();
            }
            // handle big data transfer
            else if (apiRepClass.equals(InputStream.class))
            {
               //
               // get the InputStream   
               resp.setContentType("application/octet-stream");
               // InputStream results are copied to the response as octet-stream.
               // try-with-resources closes the handler's stream even if copying fails; the servlet
               // output stream itself is not closed here.
               try (InputStream inputStream = resultInTransportRepresentation.getValueAsStream())
               {
                  ServletOutputStream outputStream = resp.getOutputStream();
                  IOUtils.copy(inputStream, outputStream);
               }
            }
            else
            {
               // Every other type is sent as application/json, using toString of the transported
               // value as the body.
               resp.setContentType("application/json; charset=utf-8");
               resp.getWriter().print(resultInTransportRepresentation.getValue().toString());
               resp.getWriter().flush();
            }
         }
         return;
      }
      catch (Throwable e)
      {
         // Any failure ends in a bare 500 response; the cause appears only in the log.
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * create a <code>JarOutputStream</code> in a wrapped 
    * in memory filesystem
    */
   protected JarOutputStream openJarInMemory(String strJarPath) throws IOException
   {
      // Creates the single in-memory file system lazily. Later calls reuse it, so jars for
      // different root URLs live side by side under their own names.
      if (m_memoryFS == null)
      {
         m_memoryFS = new MemoryFSProvider().newFileSystem(URI.create("memoryfs:delight/"), Collections.EMPTY_MAP);
      }
      // Files.newOutputStream with default options truncates an existing file, so a rebuild for
      // the same root URL replaces the old jar.
      Path pJar = m_memoryFS.getPath(strJarPath);
      //
      OutputStream osJar = Files.newOutputStream(pJar);
      // The manifest carries only Manifest-Version. JarOutputStream writes it as the first entry,
      // and closing the jar stream also closes the file stream beneath it.
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      return new JarOutputStream(osJar, manifest);
   }

   /**
    * Writes the cached documentation for root URL plus strHandlerName: as plain text when the
    * Accept header equals text/plain exactly, and as HTML otherwise. Callers must run
    * createDocumentation for that key first; otherwise println writes "null".
    */
   protected void printDocumentation(HttpServletRequest req, HttpServletResponse resp, String strHandlerName) throws IOException
   {
      // guarantee maven compliance
      // allow only .html, .htm, .txt endings (no endings too)
      {
         String strReqURL = req.getRequestURL().toString();
         int iLastIndexOfPoint = strReqURL.lastIndexOf(".");
         if (iLastIndexOfPoint != -1)
         {
            String strReqURLAfterPoint = strReqURL.substring(iLastIndexOfPoint);
            // Refuses URLs that look like repository files, so a build tool gets 404 instead of an
            // HTML page. A URL is refused when the text from its last '.' is shorter than five
            // characters and the URL contains neither "htm" nor "txt". A URL ending in "calc.jar"
            // gives ".jar" (four characters) and is refused; one ending in "index.html" passes.
            if (strReqURLAfterPoint.length() < 5 && !strReqURL.contains("htm") && !strReqURL.contains("txt"))
            {
               resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                  "service interface documentation will only be shown under URLs without file name extensions, or with .htm(l) and .txt extensions. This is for maven repository compatibility.");
               return;
            }
         }
      }
      // compliance end //

      try
      {
         // test whether to answer with plain text or HTML
         boolean bPlain = false;
         // Any other Accept value, including lists that merely contain text/plain, gets HTML.
         if ("text/plain".equals(req.getHeader("Accept")))
            bPlain = true;
         //
         String strRootURL = getRootURL(req);
         if (bPlain)
         {
            resp.setContentType("text/plain; charset=utf-8");
            resp.getWriter().println(m_hsHandlerName2PlainDocuString.get(strRootURL + strHandlerName));
         }
         else
         {
            resp.setContentType("text/html; charset=utf-8");
            resp.getWriter().println(m_hsHandlerName2HtmlDocuString.get(strRootURL + strHandlerName));
         }
         resp.getWriter().flush();
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * Builds once per root URL, then serves an HTML page for Java users. It shows a connection
    * snippet, the prebuilt-client snippet, links to the binary and source jars, and Maven
    * repository and dependency blocks. Both snippets use the alphabetically first handler, so an
    * empty handler set is answered with a plain-text notice instead, and nothing is cached in that
    * case.
    */
   protected void printJavaDocu(HttpServletResponse resp, String strRootUrl, String strMvnBaseURL, String strGroupId, String strArtifactId,
      String strVersion)
   {
      try
      {
         if (m_hsRootUrl2JavaDocuString.get(strRootUrl) == null)
         {
            HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
            Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();
            Set<String> sHandlerNames = new TreeSet<String>(hsHandlerName2Instance.keySet());
            //
            if (sHandlerNames == null || sHandlerNames.isEmpty())
            {
               resp.setContentType("text/plain; charset=utf-8");
               resp.getWriter().println("No handlers available, which is necessary to build the java documentation.");
               resp.getWriter().flush();
               return;
            }
            //
            List<String> lInterfaceClassNames = new LinkedList<>();
            List<String> lClientClassNames = new LinkedList<>();
            for (String strHandlerName : sHandlerNames)
            {
               // Same capitalizing rule as in createJars, so the names shown match the generated
               // classes.
               String strInterfaceClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Interface";
               String strClientClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Client";
               lInterfaceClassNames.add(strInterfaceClassName);
               lClientClassNames.add(strClientClassName);
            }
            StringBuilder strbDocuString = new StringBuilder();
            // These URLs match the plain artifactId-version form that processMvnRepoRequest
            // accepts, e.g. serviceServiceInterface-fluent-SNAPSHOT.jar under the repository base
            // URL.
            String strBinJarURL = strMvnBaseURL + strArtifactId + "-" + strVersion + ".jar";
            String strSourceJarUrl = strMvnBaseURL + strArtifactId + "-" + strVersion + "-sources.jar";
            String strRootUrlHtml = escapeHtml(strRootUrl);
            strbDocuString.append("<html><body style=\"font-family:Veranda,Arial,Helvetica,sans-serif;font-size: 1em;font-weight:normal;\">");
            strbDocuString.append("<span style=\"font-weight:bold;font-size:1.2em;\">Java client usage</span><br><br>");
            strbDocuString.append(
               "Java users have the possibility to use a service Java interface in combination with <a href=\"https://project-site.example/\">delight</a>.<br><br>You can build a service client instance as follows:<br>");
            strbDocuString.append("<pre><code>");
            strbDocuString.append("    Delight delight = new Delight(DelightConfigFinder.getDefaultConfig());\n");
            strbDocuString.append("    " + lInterfaceClassNames.get(0) + " client = delight.connectingTo(\"" + strRootUrlHtml + "\").usingApi(\""
               + sHandlerNames.iterator().next() + "\", " + lInterfaceClassNames.get(0) + ".class);");
            strbDocuString.append("</pre></code>");
            strbDocuString.append("<span style=\"font-style:italic;\">Available service handlers:</span> " + sHandlerNames + "<br>");
            strbDocuString.append("<span style=\"font-style:italic;\">Corresponding interfaces:</span> " + lInterfaceClassNames + "<br>");
            strbDocuString.append("Don't forget to enable the JSON/HTTP transport layer.<br>");
            //
            strbDocuString.append("<br>Alternatively, you can use our pre-built client without generating something on your own:<br>");
            strbDocuString.append("<pre><code>    ");
            strbDocuString.append(lInterfaceClassNames.get(0) + " client = " + lClientClassNames.iterator().next() + ".getInstance();");
            strbDocuString.append("</pre></code>");
            strbDocuString.append("<span style=\"font-style:italic;\">Available client implementations:</span> " + lClientClassNames + "<br>");
            //
            strbDocuString.append("<br><strong>Dependencies:</strong><br>");
            strbDocuString.append("<a href=\"" + escapeHtml(strBinJarURL) + "\">interface binary jar</a>, <a href=\"" + escapeHtml(strSourceJarUrl)
               + "\">source</a><br>");
            //
            strbDocuString.append("<br><br><strong>Maven:</strong><br>");
            strbDocuString.append("The service offers a micro repository to deliver its artifacts. Enable it as follows:<br>");
            strbDocuString.append("<pre><code>&lt;repositories&gt;\n   &lt;repository&gt;\n      &lt;id&gt;");
            // The repository id is the root URL with every non-word character removed, so it forms
            // a single token.
            strbDocuString.append("delightServiceRepository@" + strRootUrl.replaceAll("\\W", ""));
            strbDocuString.append("&lt;/id&gt;\n      &lt;url&gt;");
            strbDocuString.append(strRootUrlHtml);
            strbDocuString.append(
               "&lt;/url&gt;\n      &lt;snapshots&gt;\n         &lt;updatePolicy&gt;always&lt;/updatePolicy&gt;\n         &lt;checksumPolicy&gt;warn&lt;/checksumPolicy&gt;\n         &lt;enabled&gt;true&lt;/enabled&gt;\n      &lt;/snapshots&gt;\n   &lt;/repository&gt;\n&lt;/repositories&gt;\n");
            strbDocuString.append("</code></pre>\n\n");
            strbDocuString.append("<p>and in the &lt;dependencies&gt; section</p>\n\n");
            strbDocuString.append("<pre><code>&lt;dependency&gt;\n   &lt;groupId&gt;");
            strbDocuString.append(escapeHtml(strGroupId));
            strbDocuString.append("&lt;/groupId&gt;\n   &lt;artifactId&gt;");
            strbDocuString.append(escapeHtml(strArtifactId));
            strbDocuString.append("&lt;/artifactId&gt;\n   &lt;version&gt;");
            strbDocuString.append(escapeHtml(strVersion));
            strbDocuString.append("&lt;/version&gt;\n&lt;/dependency&gt;\n");
            strbDocuString.append("</code></pre>");
            strbDocuString.append("<br><br><br>...enjoy :)");
            strbDocuString.append("</body></html>");
            //
            m_hsRootUrl2JavaDocuString.put(strRootUrl, strbDocuString.toString());
         }
         //
         resp.setContentType("text/html; charset=utf-8");
         // Served from the cache, including on the request that has just built it.
         resp.getWriter().println(m_hsRootUrl2JavaDocuString.get(strRootUrl));
         resp.getWriter().flush();
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * Answers the four file kinds a Maven client asks for under the snapshot base URL: binary jar,
    * sources jar, maven-metadata.xml and pom. Jars are read from the in-memory paths stored by
    * createJars; the XML is generated on every call. A URL matching none of the four returns
    * without writing anything, leaving an empty response with the container's default status.
    */
   private void processMvnRepoRequest(HttpServletRequest req, HttpServletResponse resp, String strMvnBaseURL, String strGroupId, String strArtifactId,
      String strVersion) throws Exception
   {
      //
      // define
      String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(m_initDate);
      // Both stamps come from m_initDate, so metadata, file names and pom stay the same for the
      // life of this instance and change after a restart. strDate has no separator, while
      // strTimeStamp has a dot between date and time.
      String strTimeStamp = new SimpleDateFormat("yyyyMMdd.HHmmss").format(m_initDate);
      String strBuildNo = "1";
      // Snapshot value: version "fluent-SNAPSHOT" with build number 1 becomes "fluent-" +
      // timestamp + "-1". The file base name is artifactId-value; the plain one is
      // artifactId-version.
      String strValue = strVersion.replaceFirst("-SNAPSHOT", "") + "-" + strTimeStamp + "-" + strBuildNo;
      String strMvnBaseFileName = strArtifactId + "-" + strValue;
      String strMvnBaseFileNameSimple = strArtifactId + "-" + strVersion;
      //
      // maven repository case: binary jar
      String strRootURL = getRootURL(req);
      // The timestamped and the plain snapshot names both serve the same stored binary jar.
      if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + ".jar")
         || req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileNameSimple + ".jar"))
      {
         resp.setContentType("application/java-archive");
         ServletOutputStream osResponse = resp.getOutputStream();
         ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2BinaryJar.get(strRootURL)), osResponse);
      }
      // maven repository case end //
      //
      // maven repository case: source jar
      else if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + "-sources.jar")
         || req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileNameSimple + "-sources.jar"))
      {
         resp.setContentType("application/java-archive");
         ServletOutputStream osResponse = resp.getOutputStream();
         ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2SourceJar.get(strRootURL)), osResponse);
      }
      // maven repository case: source jar end //
      //
      // maven repository case: metadata
      else if (req.getRequestURL().toString().equals(strMvnBaseURL + "maven-metadata.xml"))
      {
         // The metadata lists three snapshot files (pom, sources jar and jar), all with the same
         // value, so a client resolves them to the timestamped names matched above.
         StringBuilder strbMetadata = new StringBuilder();
         strbMetadata.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
         strbMetadata.append("<metadata>\n");
         strbMetadata.append("  <groupId>").append(strGroupId).append("  </groupId>\n");
         strbMetadata.append("  <artifactId>").append(strArtifactId).append("  </artifactId>\n");
         strbMetadata.append("  <version>").append(strVersion).append("-").append(strDate).append("  </version>\n");
         strbMetadata.append("  <versioning>\n");
         strbMetadata.append("    <snapshot>\n");
         strbMetadata.append("      <timestamp>").append(strTimeStamp).append("      </timestamp>\n");
         strbMetadata.append("      <buildNumber>").append(strBuildNo).append("      </buildNumber>\n");
         strbMetadata.append("    </snapshot>\n");
         strbMetadata.append("    <lastUpdated>").append(strDate).append("    </lastUpdated>\n");
         strbMetadata.append("    <snapshotVersions>\n");
         strbMetadata.append("      <snapshotVersion>\n");
         strbMetadata.append("        <extension>pom</extension>\n");
         strbMetadata.append("        <value>").append(strValue).append("        </value>\n");
         strbMetadata.append("        <updated>").append(strDate).append("        </updated>\n");
         strbMetadata.append("      </snapshotVersion>\n");
         strbMetadata.append("      <snapshotVersion>\n");
         strbMetadata.append("        <classifier>sources</classifier>\n");
         strbMetadata.append("        <extension>jar</extension>\n");
         strbMetadata.append("        <value>").append(strValue).append("        </value>\n");
         strbMetadata.append("        <updated>").append(strDate).append("        </updated>\n");
         strbMetadata.append("      </snapshotVersion>\n");
         strbMetadata.append("      <snapshotVersion>\n");
         strbMetadata.append("        <extension>jar</extension>\n");
         strbMetadata.append("        <value>").append(strValue).append("        </value>\n");
         strbMetadata.append("        <updated>").append(strDate).append("       </updated>\n");
         strbMetadata.append("      </snapshotVersion>\n");
         strbMetadata.append("    </snapshotVersions>\n");
         strbMetadata.append("  </versioning>\n");
         strbMetadata.append("</metadata>");
         //
         resp.setContentType("application/xml");
         ServletOutputStream osResponse = resp.getOutputStream();
         ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strbMetadata.toString().getBytes("UTF-8")), osResponse);
      }
      // maven repository case: metadata end //
      //
      // maven repository case: pom
      else if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + ".pom"))
      {
         // get maven version of json-over-http-delight
         String strJsonOverHttpDelightVersion = m_servlet.getInitParameter("delightVersion");
         // The delightVersion init parameter sets the runtime dependency version written into the
         // pom, with a built-in default when it is blank. Only the timestamped pom name is matched
         // by this branch.
         if (StringUtils.nullOrWhitespace(strJsonOverHttpDelightVersion))
            strJsonOverHttpDelightVersion = "3.0-fluent-alpha1";
         //
         StringBuilder strbPomXML = new StringBuilder();
         strbPomXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
         strbPomXML.append(
            "<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\" xmlns=\"http://maven.apache.org/POM/4.0.0\"\n");
         strbPomXML.append("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
         strbPomXML.append("  <modelVersion>4.0.0</modelVersion>\n");
         strbPomXML.append("  <groupId>").append(strGroupId).append("  </groupId>\n");
         strbPomXML.append("  <artifactId>").append(strArtifactId).append("  </artifactId>\n");
         strbPomXML.append("  <version>").append(strVersion).append("  </version>\n");
         strbPomXML.append("  \n");
         strbPomXML.append("    <repositories>\n"
            + "        <repository>\n"
            + "            <id>artifactory2-libs-releases-local</id>\n"
            + "            <url>http://repository.example/artifactory/libs-releases-local</url>\n"
            + "            <releases>\n"
            + "                <enabled>true</enabled>\n"
            + "            </releases>\n"
            + "            <snapshots>\n"
            + "                <enabled>false</enabled>\n"
            + "            </snapshots>\n"
            + "        </repository>\n"
            + "        <repository>\n"
            + "            <id>artifactory2-libs-releases</id>\n"
            + "            <url>http://repository.example/artifactory/libs-releases</url>\n"
            + "            <releases>\n"
            + "                <enabled>true</enabled>\n"
            + "            </releases>\n"
            + "            <snapshots>\n"
            + "                <enabled>false</enabled>\n"
            + "            </snapshots>\n"
            + "        </repository>\n"
            + "        <repository>\n"
            + "            <id>artifactory2-libs-snapshots-local</id>\n"
            + "            <url>http://repository.example/artifactory/libs-snapshots-local</url>\n"
            + "            <releases>\n"
            + "                <enabled>false</enabled>\n"
            + "            </releases>\n"
            + "            <snapshots>\n"
            + "                <enabled>true</enabled>\n"
            + "            </snapshots>\n"
            + "        </repository>\n"
            + "    </repositories>\n"
            + "\n"
            + "\n"
            + "\n"
            + "    <dependencies>\n"
            + "        <dependency>\n"
            + "            <groupId>dfki.km.delight</groupId>\n"
            + "            <artifactId>json-over-http-delight</artifactId>\n"
            + "            <version>"
            + strJsonOverHttpDelightVersion
            + "</version>\n"
            + "        </dependency>\n"
            + "    </dependencies>\n"
            + "  \n"
            + "</project>");
         //
         resp.setContentType("application/xml");
         ServletOutputStream osResponse = resp.getOutputStream();
         // The pom text is written as UTF-8 bytes with content type application/xml, the same way
         // as the metadata.
         ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strbPomXML.toString().getBytes("UTF-8")), osResponse);
      }
      // maven repository case: pom end //
      return;
   }
}
