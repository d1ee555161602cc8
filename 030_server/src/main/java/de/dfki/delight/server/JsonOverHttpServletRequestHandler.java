/*
 * Serves a JSON-over-HTTP service: it routes each request to a registered handler method, and also
 * serves documentation pages and a small Maven snapshot repository for generated Java client jars.
 * handleRequest checks the URL in a fixed order: Maven repository paths first, then javadocu.html,
 * then the bare servlet root, then "handler/method" calls, and anything else gets handler
 * documentation. Generated artifacts are built lazily on first need and cached per root URL, with
 * getRootURL deriving that key each time. createJars compiles a per-handler interface and client
 * class into two in-memory jars. createDocumentation renders HTML and plain-text method listings.
 * The Maven and documentation responses are read from these caches.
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
import de.dfki.delight.util.ExceptionUtils;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.JavaFileObject.Kind;

import org.opencage.lindwurm.memory.MemoryFSProvider;
import org.slf4j.LoggerFactory;

/**
 * Request entry point for the servlet; every request arrives through handleRequest, and the other
 * methods are helpers that build or print cached artifacts.
 */
public class JsonOverHttpServletRequestHandler implements ServletRequestAware
{
   /**
    * maps internal type names, e.g. [B, into user readable ones like byte[]
    */
   public static String getTypeString(Type type)
   {
      // Turns a reflected type name into a readable Java spelling through plain string
      // replacements applied in this order: '$' becomes '.', so Outer$Inner reads Outer.Inner;
      // "interface "/"class " prefixes are dropped; the JVM object-array form is unwrapped, so
      // "[Ljava.lang.String;" loses "[L" and then ";" becomes "[]", giving "java.lang.String[]";
      // finally each primitive array code such as "[B" becomes "byte[]".
      String strTypeString = type.getTypeName();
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

   private static String escapeHtml(String str)
   {
      // A null input passes through as null instead of throwing.
      if (str == null) return null;
      // The ampersand is replaced first; otherwise the "&" inside the later "&lt;" or "&quot;"
      // would itself be escaped a second time.
      return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }

   /**
    * HTML documentation cache; the key is the root URL immediately followed by a handler name or
    * by the allHandlers sentinel, as written in createDocumentation and read in handleRequest and
    * printDocumentation.
    */
   private HashMap<String, String> m_hsHandlerName2HtmlDocuString   = new HashMap<String, String>();

   /**
    * Plain-text twin of the HTML cache, same keys, filled in the same createDocumentation call and
    * served when the client sends Accept: text/plain.
    */
   private HashMap<String, String> m_hsHandlerName2PlainDocuString  = new HashMap<String, String>();

   /**
    * Sentinel handler name meaning "every handler"; createDocumentation treats it as a wildcard
    * and it forms the cache key suffix for the combined documentation page.
    */
   private static final String     allHandlers                      = "AllHandlers__§§<>";

   /**
    * Root URL to the path of the binary jar inside m_memoryFS; an entry exists only after
    * createJars has closed the jar, so handleRequest uses a missing entry as the signal to build
    * jars.
    */
   private HashMap<String, Path>   m_hsRootUrl2BinaryJar            = new HashMap<String, Path>();

   /**
    * Root URL to the source jar path, registered together with the binary jar at the end of
    * createJars.
    */
   private HashMap<String, Path>   m_hsRootUrl2SourceJar            = new HashMap<String, Path>();

   /**
    * Request counter per full request URL; merge on the ConcurrentHashMap makes each increment
    * atomic across request threads.
    */
   private Map<String, Long>       m_hsUrl2RequestsSinceStartup     = new ConcurrentHashMap<String, Long>();

   /**
    * Instance creation time; used for the uptime in the request statistics log and as the fixed
    * snapshot timestamp in the generated Maven metadata, so the snapshot identity stays the same
    * until a new instance is created.
    */
   private Date                    m_initDate                       = new Date();

   // in-memory file system holding the generated jars
   private FileSystem              m_memoryFS                       = null;

   /**
    * Injected analyzer that yields each handler method's name, parameter names and API
    * representation types for the documentation and generated interfaces.
    */
   @Inject
   private MethodAnalyzer          m_methodAnalyzer;

   /**
    * holds the entries which have already been added to jar output streams:
    * <ul>
    * <li>identityHashCode of output stream: jar output streams to diff between binary and source</li>
    * <li>path String ('/separated') : path field of jar entry</li>
    * </ul>
    * 
    */
   private HashSet<String>         m_sJarEntryNames                 = new HashSet<String>();

   /**
    * Root URL to the finished javadocu.html page; built once by printJavaDocu and then served from
    * here.
    */
   private Map<String, String>     m_hsRootUrl2JavaDocuString       = new ConcurrentHashMap<String, String>();

   /**
    * Injected manager that holds the registered handler instances by name and executes calls via
    * performCall.
    */
   @Inject
   private HandlerMethodInvocationManager mHandlerMethodInvocationManager;

   /**
    * Copies one stream into a new jar entry, or discards it when the same path was already written
    * to the same jar stream; the caller hands over the input stream, which is closed on both
    * paths.
    */
   protected void add2Jar(String strSourcePath, InputStream sourceInputStream, final JarOutputStream jarOutputStream) throws IOException
   {
      BufferedInputStream in = null;
      try
      {
         // Jar entry names use '/', so backslash separators are normalised before the path forms
         // both the duplicate key and the entry name.
         strSourcePath = strSourcePath.replace("\\", "/");
         // Set.add returns false for a path already written to this particular output stream (the
         // identity hash separates the binary jar from the source jar); a second putNextEntry with
         // the same name would make the zip stream throw a duplicate-entry ZipException.
         if (!m_sJarEntryNames.add(System.identityHashCode(jarOutputStream) + "_" + strSourcePath))
         {
            sourceInputStream.close();
            return;
         }
         JarEntry entry = new JarEntry(strSourcePath);
         // Each entry is stamped with the time it is written, not the time of the source class.
         entry.setTime(System.currentTimeMillis());
         // putNextEntry must come before the writes, since all bytes written go to the currently
         // open entry.
         jarOutputStream.putNextEntry(entry);
         in = new BufferedInputStream(sourceInputStream);
         byte[] buffer = new byte[1024];
         // Copies in 1024-byte chunks until read reports end of stream with -1, writing only the
         // count actually read each time.
         while (true)
         {
            final int count = in.read(buffer);
            if (count == -1) break;
            jarOutputStream.write(buffer, 0, count);
         }
         // Closing the entry finishes it so the next putNextEntry can start a new one.
         jarOutputStream.closeEntry();
      }
      finally
      {
         // Closing the buffered wrapper also closes the wrapped sourceInputStream.
         if (in != null) in.close();
      }
   }

   /**
    * Renders documentation for one handler, or for all handlers when given the allHandlers
    * sentinel, into an HTML and a plain-text string and stores both under root URL + that name.
    * Each method becomes one line of the form root/handler/method?param=Type&...  =>  ReturnType.
    * The HTML version adds an intro and optional documentation text, and methods are sorted within
    * each handler.
    */
   protected void createDocumentation(final HttpServletRequest req, String strHandlerName2Show) throws Exception
   {
      StringBuilder strbDocuHtml = new StringBuilder();
      StringBuilder strbDocuPlain = new StringBuilder();
      // The raw root URL goes into the plain-text output and the escaped one into the HTML,
      // because the URL comes from the request.
      final String strRootURL = getRootURL(req);
      final String strRootURLHtml = escapeHtml(strRootURL);
      strbDocuHtml.append("<html><body style=\"font-family:Veranda,Arial,Helvetica,sans-serif;font-size: 1em;font-weight:normal;\">" + "<span style=\"font-weight:bold;font-size:1.2em;\">Welcome to the delight JSON over HTTP servlet</span>" + "<br><br>As follows, offered handlers with method invocation signatures.<br><ul>"
            + "<li>URL schema: " + strRootURLHtml + "/handlerName/methodName?parameter1=value1&amp;parameterN=valueN...</li>"
            + "<li>Primitive types (numbers, strings and boolean) will be transported as-is, all other (complex) types will be converted "
            + "into JSON representation</li>" + "<li>null String values are represented with the zero byte (ASCII 0 / NUL). Specify it with Url encoding: '?parameterNull=%00'. Certain other languages: 'char nullValue = (char)0'</li>"
            + "<li>POST and GET is possible</li>" + "<li>You <strong>cannot</strong> ommit parameters in a request - all are needed by the server to find the request associated method." + " Simply set empty string and list values (e.g. parameter1=&amp;parameter2=[ ]&amp;parameterN=...).</li>" + "</ul>Java users may feel comfortable <a href=\"" + strRootURLHtml + "/javadocu.html\">"
                  + "here</a>." + "");
      // With the sentinel every handler passes the name filter below; otherwise only the handler
      // with exactly that name is rendered.
      boolean bAllHandlers = allHandlers.equals(strHandlerName2Show);
      final HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
      final Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();
      // Copying the key set into a TreeSet lists handlers in alphabetical order regardless of the
      // manager's map order.
      final Set<String> sHandlerNames = new TreeSet<String>(hsHandlerName2Instance.keySet());
      for (final String strHandlerName : sHandlerNames)
      {
         if (bAllHandlers || strHandlerName.equals(strHandlerName2Show))
         {
            final Object handlerInstance = hsHandlerName2Instance.get(strHandlerName);

            strbDocuHtml.append("<br><br><br><span style=\"font-weight:bold;font-size:1.2em;\">").append(strHandlerName).append("</span>");
            TreeMap<String, StringBuilder> tmMethodSortString2docTextHtml = new TreeMap<String, StringBuilder>();
            TreeMap<String, StringBuilder> tmMethodSortString2docTextPlain = new TreeMap<String, StringBuilder>();
            // getMethods returns public methods only, including inherited ones.
            for (Method handlerMethod : handlerInstance.getClass().getMethods())
            {
               // Methods declared by Object, such as toString or hashCode, are not service
               // operations and are left out.
               if (!handlerMethod.getDeclaringClass().equals(Object.class))
               {
                  // skip PostConstruct and PreDestroy
                  if (handlerMethod.getAnnotation(PreDestroy.class) != null || handlerMethod.getAnnotation(PostConstruct.class) != null) continue;

                  // The annotation is fetched through AnnotationUtils.getAnnotationRecursive here,
                  // while createJars reads only the method's own annotation; a hide flag removes
                  // the method from the listing.
                  final Documentation docuAnnotation = AnnotationUtils.getAnnotationRecursive(handlerMethod, Documentation.class);
                  if (docuAnnotation != null && docuAnnotation.hide()) continue; // next method
                  
                  StringBuilder strbInfo4MethodHtml = new StringBuilder();
                  StringBuilder strbInfo4MethodPlain = new StringBuilder();
                  MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);
                  strbInfo4MethodHtml.append("<br>");

                  String strDocu = null;
                  if (docuAnnotation != null) strDocu = docuAnnotation.value();

                  if (strDocu != null) strbInfo4MethodHtml.append("<br>").append(strDocu);

                  final String strMethodName = analyzedMethod.getMethodName();
                  strbInfo4MethodHtml.append("<br><span style=\"font-weight:bold;color:#444444\">").append(strRootURLHtml).append("/").append(escapeHtml(strHandlerName)).append('/').append(escapeHtml(strMethodName));
                  strbInfo4MethodPlain.append(strRootURL).append("/").append(strHandlerName).append('/').append(strMethodName);
                  // Counts written URL parameters so the first one is prefixed with '?' and the
                  // rest with '&'.
                  int paramsWritten = 0;

                  for (final ParameterInfo parameterInfo : analyzedMethod.getParameterInfos())
                  {
                     // Parameters that the manager injects from the servlet context are not sent
                     // in the URL, so they are skipped before the counter moves.
                     if (NamedParameterHandlerMethodInvocationManager.isInjectedHttpServletParameter(parameterInfo)) continue;
                     // Post-increment: the test sees 0 only for the first parameter actually
                     // written.
                     if (paramsWritten++ == 0)
                     {
                        strbInfo4MethodHtml.append("?");
                        strbInfo4MethodPlain.append("?");
                     }
                     else
                     {
                        strbInfo4MethodHtml.append("&amp;");
                        strbInfo4MethodPlain.append("&");
                     }
                     final String strParameterName = parameterInfo.getParameterName();
                     // The regex drops every package qualifier, so
                     // "java.util.List<java.lang.String>" becomes "List<String>"; each "word."
                     // prefix is removed wherever it appears.
                     final String strParameterTypeSimple = getTypeString(parameterInfo.getApiRepresentationType()).replaceAll("\\w+\\.", "");
                     // Generic brackets are escaped for the HTML version only; the plain text
                     // keeps them as they are.
                     strbInfo4MethodHtml.append(strParameterName).append("=").append(strParameterTypeSimple.replace("<", "&lt;").replace(">", "&gt;"));
                     strbInfo4MethodPlain.append(strParameterName).append("=").append(strParameterTypeSimple);
                     // Marks the parameter as polymorph if any of its annotations is Polymorph;
                     // the break keeps the marker from repeating.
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
                  // Return type is shortened the same way as parameter types.
                  final String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType()).replaceAll("\\w+\\.", "");
                  strbInfo4MethodHtml.append(" &rArr; ").append(strReturnType.replace("<", "&lt;").replace(">", "&gt;"));
                  strbInfo4MethodPlain.append(" => ").append(strReturnType);
                  // A Polymorph annotation on the method itself marks the return value.
                  if (AnnotationUtils.getAnnotationRecursive(handlerMethod, Polymorph.class) != null)
                  {
                     strbInfo4MethodHtml.append("(polymorph)");
                     strbInfo4MethodPlain.append("(polymorph)");
                  }
                  strbInfo4MethodHtml.append("</span>");
                  strbInfo4MethodPlain.append("\n");

                  // Sort key of name, parameter count and full signature keeps overloads as
                  // separate map entries and orders them by name first; it sorts as text, so a
                  // count of 10 sorts before 2.
                  String str4Sort = strMethodName + handlerMethod.getParameterTypes().length + handlerMethod.toString();
                  tmMethodSortString2docTextHtml.put(str4Sort, strbInfo4MethodHtml);
                  tmMethodSortString2docTextPlain.put(str4Sort, strbInfo4MethodPlain);
               }
            }
            // Methods are appended in sort-key order, HTML and plain text separately.
            for (StringBuilder docText4Method : tmMethodSortString2docTextHtml.values())
               strbDocuHtml.append(docText4Method);
            for (StringBuilder docText4Method : tmMethodSortString2docTextPlain.values())
               strbDocuPlain.append(docText4Method);
         }
      }

      strbDocuHtml.append("</body></html>");
      // Stores under root URL + requested name (which may be the sentinel); later requests check
      // for this key before rebuilding.
      m_hsHandlerName2HtmlDocuString.put(strRootURL + strHandlerName2Show, strbDocuHtml.toString());
      m_hsHandlerName2PlainDocuString.put(strRootURL + strHandlerName2Show, strbDocuPlain.toString());
   }

   /**
    * For each registered handler, generates Java source for an interface mirroring its public
    * methods and a client class exposing a lazily created singleton, compiles both in memory, and
    * writes the class files to a binary jar and the sources to a source jar. The handler's
    * dependency classes also go into the binary jar. Both jars live in the in-memory file system
    * and are registered per root URL only after they are closed.
    */
   protected void createJars(final HttpServletRequest req) throws Exception
   {
      final String strRootURL = getRootURL(req);
      final HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
      final Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();

      // Sorted handler names make the jar entry order deterministic.
      final Set<String> sHandlerNames = new TreeSet(hsHandlerName2Instance.keySet());
      // Every non-word character of the root URL becomes '_', giving one distinct pair of jar
      // names per root URL inside the shared memory file system.
      final String strBinaryJarName = "/" + strRootURL.replaceAll("\\W", "_") + "binary.jar";
      final String strSourceJarName = "/" + strRootURL.replaceAll("\\W", "_") + "source.jar";
      final String strPackage = "clients";

      // Opening the first jar also creates m_memoryFS if it does not exist yet.
      final JarOutputStream osBinaryJar = openJarInMemory(strBinaryJarName);
      final JarOutputStream osSourceJar = openJarInMemory(strSourceJarName);

      for (final String strHandlerName : sHandlerNames)
      {
         final Object handlerInstance = hsHandlerName2Instance.get(strHandlerName);

         StringBuilder strbHandlerInterfaceSource = new StringBuilder();
         strbHandlerInterfaceSource.append("package " + strPackage + ";");
         strbHandlerInterfaceSource.append("\nimport javax.inject.Named;");
         strbHandlerInterfaceSource.append("\npublic interface ");
         // Class names capitalise the first character of the handler name, so handler "calc"
         // yields CalcInterface and CalcClient; an empty handler name would make substring(0, 1)
         // throw.
         final String strInterfaceClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Interface";
         final String strClientClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Client";
         strbHandlerInterfaceSource.append(strInterfaceClassName);
         strbHandlerInterfaceSource.append("\n{");

         for (Method handlerMethod : handlerInstance.getClass().getMethods())
         {
            if (handlerMethod.getDeclaringClass().equals(Object.class)) continue;
            // skip PostConstruct and PreDestroy
            if (handlerMethod.getAnnotation(PreDestroy.class) != null || handlerMethod.getAnnotation(PostConstruct.class) != null) continue;

            // Only the method's own Documentation annotation is read here; hidden methods are left
            // out of the generated interface.
            Documentation docuAnnotation = handlerMethod.getAnnotation(Documentation.class);
            if (docuAnnotation != null && docuAnnotation.hide()) continue;  // next method

            MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);
            strbHandlerInterfaceSource.append("\n\n\n    ");

            String strDocu = null;
            if (docuAnnotation != null) strDocu = docuAnnotation.value();

            // Turns the documentation text into a Javadoc block; the replacement "\n\\* " inserts
            // a newline followed by a literal "* " so every continuation line keeps the comment
            // margin.
            if (strDocu != null) strbHandlerInterfaceSource.append("/**\n    ").append("* " + strDocu.replaceAll("\n", "\n\\* ")).append("\n    **/\n    ");

            final String strMethodName = analyzedMethod.getMethodName();
            // Full type names are kept here, unlike the shortened names in createDocumentation,
            // because the generated source must compile.
            final String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType());
            strbHandlerInterfaceSource.append("public ").append(strReturnType).append(' ').append(strMethodName).append('(');

            int paramsWritten = 0;

            for (final ParameterInfo parameterInfo : analyzedMethod.getParameterInfos())
            {
               // Injected servlet parameters are excluded so the interface signature matches the
               // URL parameters only.
               if (NamedParameterHandlerMethodInvocationManager.isInjectedHttpServletParameter(parameterInfo)) continue;
               if (paramsWritten++ != 0) strbHandlerInterfaceSource.append(", ");
               final String strParameterName = parameterInfo.getParameterName();
               final String strParameterType = getTypeString(parameterInfo.getApiRepresentationType());
               // Each parameter carries javax.inject.Named with its URL parameter name, so the
               // generated interface records the names the server expects.
               strbHandlerInterfaceSource.append("@Named(\"" + strParameterName + "\")").append(strParameterType).append(' ').append(strParameterName);

            }
            strbHandlerInterfaceSource.append(");");

         }
         strbHandlerInterfaceSource.append("\n}");

         // Paths such as clients/CalcInterface.class and clients/CalcInterface.java; the Kind
         // extensions supply ".class" and ".java".
         final String strInterfaceClassFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + Kind.CLASS.extension;
         final String strInterfaceSourceFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + Kind.SOURCE.extension;
         final String strClientClassFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + Kind.CLASS.extension;
         final String strClientSourceFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + Kind.SOURCE.extension;
         StringBuilder strbClientSource = new StringBuilder();
         strbClientSource.append("package " + strPackage + ";");
         // The generated client holds a static instance that is created on the first getInstance
         // call, connecting to this root URL for this handler through the generated interface.
         strbClientSource.append("\npublic class " + strClientClassName + "\n{");
         strbClientSource.append("\n   static protected " + strPackage + "." + strInterfaceClassName + " m_singleton;\n");
         strbClientSource.append("\n   public static " + strPackage + "." + strInterfaceClassName + " getInstance() throws de.dfki.delight.DelightException\n" + "   {");
         strbClientSource.append("\n      if(m_singleton==null)");
         strbClientSource.append("\n      {");
         strbClientSource.append("\n         de.dfki.delight.Delight delight = new de.dfki.delight.Delight(de.dfki.delight.DelightConfigFinder.getDefaultConfig());");
         strbClientSource.append("\n         m_singleton = delight.connectingTo(\"" + strRootURL + "\").usingApi(\"" + strHandlerName + "\", " + strPackage + "." + strInterfaceClassName + ".class);");
         strbClientSource.append("\n      }\n");
         strbClientSource.append("\n      return m_singleton;");
         strbClientSource.append("\n   }");
         strbClientSource.append("\n}");

         LinkedList<String> llOptions = new LinkedList<String>();
         StringBuilder strbClassPath = new StringBuilder();
         // javac options: -g adds debug information and -cp supplies the class path the generated
         // code compiles against.
         llOptions.add("-g");
         llOptions.add("-cp");
         // The class path starts from java.class.path and is extended with each URL of the
         // available class loader when it is a URLClassLoader, joined by the platform path
         // separator.
         strbClassPath.append(System.getProperty("java.class.path"));

         ClassLoader classLoader = ResourceUtilz.getAvailableClassLoader();

         if (classLoader instanceof URLClassLoader)
         {
            for (URL url : ((URLClassLoader)classLoader).getURLs())
            {
               // new File(url.getPath()) turns the URL path into a platform file path for the
               // compiler.
               strbClassPath.append(System.getProperty("path.separator")).append(new File(url.getPath()));
            }
         }

         llOptions.add(strbClassPath.toString());

         // Interface and client are compiled in a single call because the client source refers to
         // the interface type.
         LinkedHashMap<String, CharSequence> hsClassName2Source = new LinkedHashMap<String, CharSequence>();
         hsClassName2Source.put(strPackage + "." + strInterfaceClassName, strbHandlerInterfaceSource);
         hsClassName2Source.put(strPackage + "." + strClientClassName, strbClientSource);

         CharSequenceCompiler charSequenceCompiler = new CharSequenceCompiler(classLoader, llOptions);
         charSequenceCompiler.compile(hsClassName2Source, null);
         // Compiled bytes are read back through the compiler's own class loader using the same
         // relative .class path that becomes the jar entry name.
         InputStream isInterface = charSequenceCompiler.getClassLoader().getResourceAsStream(strInterfaceClassFilePath);
         add2Jar(strInterfaceClassFilePath, isInterface, osBinaryJar);

         // Sources are encoded as UTF-8 before being stored in the source jar.
         ByteArrayInputStream isHandlerInterfaceSource = new ByteArrayInputStream(strbHandlerInterfaceSource.toString().getBytes("UTF-8"));
         add2Jar(strInterfaceSourceFilePath, isHandlerInterfaceSource, osSourceJar);

         InputStream isClient = charSequenceCompiler.getClassLoader().getResourceAsStream(strClientClassFilePath);
         add2Jar(strClientClassFilePath, isClient, osBinaryJar);

         add2Jar(strClientSourceFilePath, new ByteArrayInputStream(strbClientSource.toString().getBytes("UTF-8")), osSourceJar);
         // Classes the handler's methods depend on are added to the binary jar; names without a
         // resource are skipped, and classes shared by several handlers are written once because
         // add2Jar drops repeated paths.
         Set<String> dependencyClassNames4handler = ResourceUtilz.getMethodDependencyClassNames(handlerInstance.getClass(), true);

         for (String strdependClassName : dependencyClassNames4handler)
         {
            String strPath4Class = strdependClassName.replace('.', '/') + Kind.CLASS.extension;
            InputStream isClass = ResourceUtilz.getResource(strPath4Class);
            if (isClass == null) continue;
            add2Jar(strPath4Class, isClass, osBinaryJar);
         }
      }

      // Closing a jar stream writes the zip central directory; until then the jar in memory is not
      // a readable archive.
      osBinaryJar.flush();
      osBinaryJar.close();

      osSourceJar.flush();
      osSourceJar.close();

      // Registered only after both jars are complete, since the presence of this entry is what
      // tells handleRequest that jars exist.
      m_hsRootUrl2BinaryJar.put(strRootURL, m_memoryFS.getPath(strBinaryJarName));
      m_hsRootUrl2SourceJar.put(strRootURL, m_memoryFS.getPath(strSourceJarName));
   }

   public HandlerMethodInvocationManager getHandlerMethodInvocationManager()
   {
      return mHandlerMethodInvocationManager;
   }

   /**
    * Derives the servlet root URL by cutting the path info off the request URL and trimming
    * trailing slashes; a request URL ending in /svc/calc/add with path info /calc/add yields the
    * URL ending in /svc.
    */
   protected String getRootURL(final HttpServletRequest req)
   {
      String strRootURL = req.getRequestURL().toString();
      // The appended slash lets a path info of just "/" be found and cut; without it the root URL
      // would keep its trailing slash in that case.
      if (!strRootURL.endsWith("/")) strRootURL += "/";
      final String strPathInfo = req.getPathInfo();
      int iLastIndexOfHandlerName = -1;
      // A null path info leaves the index at -1, so the whole request URL is kept apart from
      // trimming.
      if (strPathInfo != null) iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
      if (iLastIndexOfHandlerName != -1) strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
      // Removes every trailing slash so the result can be joined with "/" without doubling.
      while (strRootURL.endsWith("/"))
         strRootURL = strRootURL.substring(0, strRootURL.length() - 1);
      return strRootURL;
   }

   /**
    * Routes one request in a fixed order: Maven repository paths, javadocu.html, the bare root
    * (all-handler documentation), "handler/method" calls, and otherwise documentation for one
    * handler or all. Jars and documentation are created on demand before they are served, and any
    * Throwable becomes an HTTP 500 and is logged.
    */
   @Override
   public void handleRequest(final HttpServletRequest req, final HttpServletResponse resp) throws Exception
   {
      try
      {
         {
            // merge atomically adds 1 and returns the updated count for this exact URL.
            Long lRequestsSinceStartup = m_hsUrl2RequestsSinceStartup.merge(req.getRequestURL().toString(), 1L, Long::sum);
            // Every 1000th request to the same URL logs the counts of all URLs seen so far.
            if (lRequestsSinceStartup % 1000 == 0)
            {
               ArrayList<TwoValuesBox<Long, String>> alRequestCount2Request = new ArrayList<TwoValuesBox<Long, String>>();
               for (Entry<String, Long> request2Count : m_hsUrl2RequestsSinceStartup.entrySet())
               {
                  alRequestCount2Request.add(new TwoValuesBox<Long, String>(request2Count.getValue(), request2Count.getKey()));
               }
               // Sorted by TwoValuesBox's natural order, where the count is the first value.
               Collections.sort(alRequestCount2Request);
               StringBuilder strbInfo = new StringBuilder();
               for (TwoValuesBox<Long, String> count2Request : alRequestCount2Request)
                  strbInfo.append(count2Request.getFirst()).append(": ").append(count2Request.getSecond()).append('\n');

               // Uptime is the time since this instance was created.
               Logger.getLogger(JsonOverHttpServletRequestHandler.class.getName()).info("requests since startup " + "(uptime " + StopWatch.formatTimeDistance(System.currentTimeMillis() - m_initDate.getTime()) + "): " + strbInfo);
            }
         }
         // Allows cross-origin calls from any origin.
         resp.addHeader("Access-Control-Allow-Origin", "*");
         resp.setCharacterEncoding("UTF-8");
         final String strRootURL = getRootURL(req);

         // The group id is the last path segment of the root URL with ':' and '.' replaced by '_';
         // a root ending in /svc gives group svcGroup and artifact svcServiceInterface.
         String strGroupId = strRootURL.substring(strRootURL.lastIndexOf('/') + 1).replaceAll("[:.]", "_");
         final String strArtifactId = strGroupId + "ServiceInterface";
         strGroupId = strGroupId + "Group";
         final String strVersion = "fluent-SNAPSHOT";
         // Maven base URL is root/group/artifact/version/, the layout a Maven client requests
         // artifacts under.
         final String strMvnBaseURL = strRootURL + "/" + strGroupId + "/" + strArtifactId + "/" + strVersion + "/";
         // Repository requests are checked first; jars and the all-handler documentation are
         // created if missing before processMvnRepoRequest serves from them.
         if (req.getRequestURL().toString().startsWith(strMvnBaseURL))
         {
            if (m_hsRootUrl2BinaryJar.get(strRootURL) == null) createJars(req);
            if (m_hsHandlerName2HtmlDocuString.get(strRootURL + allHandlers) == null) createDocumentation(req, allHandlers);
            processMvnRepoRequest(req, resp, strMvnBaseURL, strGroupId, strArtifactId, strVersion);
            return;
         }

         // Exact match on root + /javadocu.html; printJavaDocu builds its own cache and does not
         // need the jars.
         if (req.getRequestURL().toString().equals(getRootURL(req) + "/javadocu.html"))
         {
            printJavaDocu(resp, strRootURL, strMvnBaseURL, strGroupId, strArtifactId, strVersion);
            return;
         }

         final String strPathInfo = req.getPathInfo();

         // No path info means the servlet root itself; jars are built first, then the combined
         // documentation is served.
         if (StringUtils.nullOrWhitespace(strPathInfo))
         {
            // call to the servlet top level = give documentation
            if (m_hsRootUrl2BinaryJar.get(strRootURL) == null) createJars(req);
            if (m_hsHandlerName2HtmlDocuString.get(strRootURL + allHandlers) == null) createDocumentation(req, allHandlers);
            printDocumentation(req, resp, allHandlers);
            return;
         }

         final List<ParameterValue> llParameters = new LinkedList<ParameterValue>();
         String strHandlerName = null;
         String strMethodName = null;

         String strPathInfoCut = strPathInfo;
         // Trims a single leading and trailing slash so split yields the handler and method names
         // directly.
         if (strPathInfoCut.startsWith("/")) strPathInfoCut = strPathInfoCut.substring(1);
         if (strPathInfoCut.endsWith("/")) strPathInfoCut = strPathInfoCut.substring(0, strPathInfoCut.length() - 1);

         // if a servlet is bound to "/foo", then a request with
         // "/foo/hello/world" returns "/hello/world" here -> "hello", "world"
         // in a servlet bound to "/" the call "/hello/world" -> "hello", "world"
         String split[] = strPathInfoCut.split("/");
         if (split.length > 0) strHandlerName = split[0];
         // After trimming, only a path with exactly one slash, such as calc/add, is treated as a
         // method call below; a bare handler name or a deeper path falls through to documentation.
         if (split.length > 1) strMethodName = split[1];

         // two stages:
         // 1) handler.printDocu ..
         // 2) handler.call ..

         if (strPathInfoCut.indexOf("/") != -1 && strPathInfoCut.indexOf("/") == strPathInfoCut.lastIndexOf("/"))
         {
            // 2) call with GET or POST and named parameters
            for (Entry<String, String[]> paramName2Value : req.getParameterMap().entrySet())
            {
               // Each request parameter, from the query string or a POST form, becomes a named
               // value with only the name set.
               ParameterInfo paramInfo = new ParameterInfo();
               paramInfo.setParameterName(paramName2Value.getKey());
               String strValue = null;
               String straValue[] = paramName2Value.getValue();
               // Only the first of repeated values is used; an empty value array leaves the value
               // null.
               if (straValue.length > 0) strValue = straValue[0];
               ParameterValue parameterValue = new ParameterValue(paramInfo, strValue);
               llParameters.add(parameterValue);
            }

            final HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();

            // The manager receives handler name, method name, the named values and the request and
            // response, and returns the result already converted to its transport representation.
            ParameterValue resultInTransportRepresentation = invocationManager.performCall(strHandlerName, strMethodName, llParameters, req, resp);

            Class apiRepClass = resultInTransportRepresentation.getParameterInfo().getApiRepresentationClass();
            // void, String, and primitive types with their wrappers are sent as text/plain; every
            // other result type is declared as JSON.
            if (apiRepClass.equals(void.class) || apiRepClass.equals(String.class) || apiRepClass.equals(Short.TYPE) || apiRepClass.equals(Short.class) || apiRepClass.equals(Integer.TYPE) || apiRepClass.equals(Integer.class) || apiRepClass.equals(Long.TYPE)
                  || apiRepClass.equals(Long.class) || apiRepClass.equals(Float.TYPE) || apiRepClass.equals(Float.class) || apiRepClass.equals(Double.TYPE) || apiRepClass.equals(Double.class) || apiRepClass.equals(Character.TYPE) || apiRepClass.equals(Character.class)
                  || apiRepClass.equals(Byte.TYPE) || apiRepClass.equals(Byte.class) || apiRepClass.equals(Boolean.TYPE) || apiRepClass.equals(Boolean.class))
               resp.setContentType("text/plain; charset=utf-8");
            else
               resp.setContentType("application/json; charset=utf-8");
            // The transport value is written as text and flushed; the method returns without an
            // error status.
            resp.getWriter().print(resultInTransportRepresentation.getValue().toString());
            resp.getWriter().flush();
            return;
         }
         else
         {
            // 1) documentation

            if (m_hsRootUrl2BinaryJar.get(strRootURL) == null) createJars(req);

            // maybe a documentation for a handler
            if (strHandlerName == null || !getHandlerMethodInvocationManager().getRegisteredHandlers().containsKey(strHandlerName))
               // unknown handler = give documentation of all handlers
               strHandlerName = allHandlers;

            // Unknown or missing handler names were replaced by the sentinel above, so the cache
            // key is root + sentinel or root + a real handler name.
            if (m_hsHandlerName2HtmlDocuString.get(strRootURL + strHandlerName) == null) createDocumentation(req, strHandlerName);

            printDocumentation(req, resp, strHandlerName);
            return;
         }

      }
      catch (Throwable e)
      {
         // Any failure, including Errors, results in a 500 response, and the cause is logged.
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * Creates the in-memory file system on first use and opens a new jar file in it with a manifest
    * that declares version 1.0.
    */
   protected JarOutputStream openJarInMemory(final String strJarPath) throws IOException
   {
      if (m_memoryFS == null) m_memoryFS = new MemoryFSProvider().newFileSystem(URI.create("memoryfs:delight/"), Collections.<String, Object> emptyMap());
      Path pJar = m_memoryFS.getPath(strJarPath);
      final OutputStream osJar = Files.newOutputStream(pJar);
      final Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Name.MANIFEST_VERSION, "1.0");
      return new JarOutputStream(osJar, manifest);
   }

   /**
    * Writes the cached HTML or plain documentation for the given name, but refuses URLs that look
    * like file requests.
    */
   protected void printDocumentation(final HttpServletRequest req, final HttpServletResponse resp, final String strHandlerName) throws IOException
   {
      String strReqURL = req.getRequestURL().toString();
      // The suffix from the last '.' to the end of the URL decides: ".pom" or ".md5" (fewer than 5
      // characters) gets a 404 unless the URL contains "htm" or "txt"; a dot earlier in the URL
      // gives a longer suffix that includes the following slashes, so it passes.
      int iLastIndexOfPoint = strReqURL.lastIndexOf(".");
      if (iLastIndexOfPoint != -1)
      {
         String strReqURLAfterPoint = strReqURL.substring(iLastIndexOfPoint);
         if (strReqURLAfterPoint.length() < 5 && !(strReqURL.contains("htm") || strReqURL.contains("txt")))
         {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "service interface documentation will only be shown under URLs without file name extensions, or with .htm(l) and .txt extensions. This is for maven repository compatibility.");
            return;
         }
      }
      try
      {
         boolean bPlain = false;
         // Plain text is chosen only when the Accept header equals "text/plain" exactly; any other
         // or missing header gives HTML.
         if ("text/plain".equals(req.getHeader("Accept"))) bPlain = true;
         final String strRootURL = getRootURL(req);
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
         // Failures while writing are logged only; no error status is sent.
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * Builds the Java usage page once per root URL, with client code samples, jar download links
    * and a Maven repository snippet, and caches it.
    */
   protected void printJavaDocu(final HttpServletResponse resp, String strRootUrl, final String strMvnBaseURL, final String strGroupId, final String strArtifactId, final String strVersion)
   {
      try
      {
         if (m_hsRootUrl2JavaDocuString.get(strRootUrl) == null)
         {
            final HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
            final Map<String, Object> hsHandlerName2Instance = invocationManager.getRegisteredHandlers();
            final Set<String> sHandlerNames = new TreeSet<String>(hsHandlerName2Instance.keySet());
            // With no registered handlers a plain message is sent and nothing is cached, so later
            // requests try again.
            if (sHandlerNames == null || sHandlerNames.isEmpty())
            {
               resp.setContentType("text/plain; charset=utf-8");
               resp.getWriter().println("No handlers available, which is necessary to build the java documentation.");
               resp.getWriter().flush();
               return;
            }
            final List<String> lInterfaceClassNames = new LinkedList<String>();
            final List<String> lClientClassNames = new LinkedList<String>();
            for (final String strHandlerName : sHandlerNames)
            {
               // Uses the same naming rule as createJars so the page names the classes that the
               // jars actually contain.
               final String strInterfaceClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Interface";
               final String strClientClassName = strHandlerName.substring(0, 1).toUpperCase() + strHandlerName.substring(1) + "Client";

               lInterfaceClassNames.add(strInterfaceClassName);
               lClientClassNames.add(strClientClassName);
            }
            StringBuilder strbDocuString = new StringBuilder();
            // These links use the simple file names artifact-version.jar and -sources.jar, which
            // processMvnRepoRequest accepts alongside the timestamped names.
            final String strBinJarURL = strMvnBaseURL + strArtifactId + "-" + strVersion + ".jar";
            final String strSourceJarUrl = strMvnBaseURL + strArtifactId + "-" + strVersion + "-sources.jar";
            strbDocuString.append("<html><body style=\"font-family:Veranda,Arial,Helvetica,sans-serif;font-size: 1em;font-weight:normal;\">");
            strbDocuString.append("<span style=\"font-weight:bold;font-size:1.2em;\">Java client usage</span><br><br>");
            strbDocuString.append("Java users have the possibility to use a service Java interface in combination with <a href=\"https://project-site.example/\">delight</a>.<br><br>"
                  + "You can build a service client instance as follows:<br>");
            strbDocuString.append("<pre><code>");
            strbDocuString.append("    Delight delight = new Delight(DelightConfigFinder.getDefaultConfig());\n");
            // The code sample uses the alphabetically first handler and its interface.
            strbDocuString.append("    " + lInterfaceClassNames.get(0) + " client = delight.connectingTo(\"" + escapeHtml(strRootUrl) + "\").usingApi(\"" + sHandlerNames.iterator().next() + "\", " + lInterfaceClassNames.get(0) + ".class);");
            strbDocuString.append("</pre></code>");
            strbDocuString.append("<span style=\"font-style:italic;\">Available service handlers:</span> " + sHandlerNames + "<br><span style=\"font-style:italic;\">Corresponding interfaces:</span> " + lInterfaceClassNames
                  + "<br>Don't forget to enable the JSON/HTTP transport layer.<br>");
            strbDocuString.append("<br>Alternatively, you can use our pre-built client without generating something on your own:<br>");
            strbDocuString.append("<pre><code>    ");
            strbDocuString.append(lInterfaceClassNames.get(0) + " client = " + lClientClassNames.iterator().next() + ".getInstance();");
            strbDocuString.append("</pre></code>");
            strbDocuString.append("<span style=\"font-style:italic;\">Available client implementations:</span> " + lClientClassNames + "<br>");
            strbDocuString.append("<br><strong>Dependencies:</strong><br>");
            strbDocuString.append("<a href=\"" + escapeHtml(strBinJarURL) + "\">interface binary jar</a>, <a href=\"" + escapeHtml(strSourceJarUrl) + "\">source</a><br>");
            strbDocuString.append("<br><br><strong>Maven:</strong><br>");
            strbDocuString.append("The service offers a micro repository to deliver its artifacts. Enable it as follows:<br>");
            strbDocuString.append("<pre><code>&lt;repositories&gt;\n" + "   &lt;repository&gt;\n" + "      &lt;id&gt;");
            // The repository id uses the root URL with every non-word character removed.
            strbDocuString.append("delightServiceRepository@" + strRootUrl.replaceAll("\\W", ""));
            strbDocuString.append("&lt;/id&gt;\n" + "      &lt;url&gt;");
            strbDocuString.append(escapeHtml(strRootUrl));
            strbDocuString.append("&lt;/url&gt;\n" + "      &lt;snapshots&gt;\n" + "         &lt;updatePolicy&gt;always&lt;/updatePolicy&gt;\n" + "         &lt;checksumPolicy&gt;warn&lt;/checksumPolicy&gt;\n"
                  + "         &lt;enabled&gt;true&lt;/enabled&gt;\n" + "      &lt;/snapshots&gt;\n" + "   &lt;/repository&gt;\n" + "&lt;/repositories&gt;\n" + "</code></pre>\n");
            strbDocuString.append("\n<p>and in the &lt;dependencies&gt; section</p>\n");
            strbDocuString.append("\n<pre><code>&lt;dependency&gt;\n" + "   &lt;groupId&gt;");
            strbDocuString.append(escapeHtml(strGroupId));
            strbDocuString.append("&lt;/groupId&gt;\n" + "   &lt;artifactId&gt;");
            strbDocuString.append(escapeHtml(strArtifactId));
            strbDocuString.append("&lt;/artifactId&gt;\n" + "   &lt;version&gt;");
            strbDocuString.append(strVersion);
            strbDocuString.append("&lt;/version&gt;\n" + "&lt;/dependency&gt;\n" + "</code></pre>");
            strbDocuString.append("<br><br><br>...enjoy :)");
            strbDocuString.append("</body></html>");
            // Stored only after the whole page is built, so a failure midway leaves no partial
            // page cached.
            m_hsRootUrl2JavaDocuString.put(strRootUrl, strbDocuString.toString());
         }
         resp.setContentType("text/html; charset=utf-8");
         resp.getWriter().println(m_hsRootUrl2JavaDocuString.get(strRootUrl));
         resp.getWriter().flush();
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(JsonOverHttpServletRequestHandler.class).error("Error", e);
      }
   }

   /**
    * Serves the Maven snapshot repository for this root URL: binary jar, source jar,
    * maven-metadata.xml and the pom. The snapshot value is derived from m_initDate:
    * "fluent-SNAPSHOT" with "-SNAPSHOT" removed, plus "-" + yyyyMMdd.HHmmss + "-1", giving a value
    * of the form fluent-yyyyMMdd.HHmmss-1.
    */
   private void processMvnRepoRequest(final HttpServletRequest req, final HttpServletResponse resp, final String strMvnBaseURL, String strGroupId, final String strArtifactId, final String strVersion) throws Exception
   {
      final String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(m_initDate);
      final String strTimeStamp = new SimpleDateFormat("yyyyMMdd.HHmmss").format(m_initDate);
      final String strBuildNo = "1";
      final String strValue = strVersion.replaceFirst("-SNAPSHOT", "") + "-" + strTimeStamp + "-" + strBuildNo;
      // Timestamped base name as a Maven client resolves it from the metadata, next to the plain
      // artifact-fluent-SNAPSHOT form used by the documentation links.
      final String strMvnBaseFileName = strArtifactId + "-" + strValue;
      final String strMvnBaseFileNameSimple = strArtifactId + "-" + strVersion;
      final String strRootURL = getRootURL(req);

      // Either file name returns the binary jar.
      if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + ".jar") || req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileNameSimple + ".jar"))
      {
         // the real binary jar
         resp.setContentType("application/java-archive");
         ServletOutputStream osResponse = resp.getOutputStream();
         // Streams the jar from the memory file system; handleRequest builds the jars before
         // delegating here.
         ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2BinaryJar.get(strRootURL)), osResponse);
      }
      else if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + "-sources.jar") || req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileNameSimple + "-sources.jar"))
      {
         // the real source jar
         resp.setContentType("application/java-archive");
         ServletOutputStream osResponse = resp.getOutputStream();
         // Same as above for the source jar, under both the timestamped and plain names.
         ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2SourceJar.get(strRootURL)), osResponse);
      }
      else
      {
         // The metadata lists three snapshot files (pom, sources jar, jar) with one shared value
         // and the startup time as the update time, so Maven sees an unchanged snapshot until a
         // new instance is created.
         if (req.getRequestURL().toString().equals(strMvnBaseURL + "maven-metadata.xml"))
         {
            final StringBuilder strbMetadataXml = new StringBuilder();
            strbMetadataXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n" + "  <groupId>");
            strbMetadataXml.append(strGroupId);
            strbMetadataXml.append("</groupId>\n  <artifactId>");
            strbMetadataXml.append(strArtifactId);
            strbMetadataXml.append("</artifactId>\n" + "  <version>");
            // The version element joins the snapshot version and the compact startup date.
            strbMetadataXml.append(strVersion + "-" + strDate);
            strbMetadataXml.append("</version>\n" + "  <versioning>\n" + "    <snapshot>\n" + "      <timestamp>");
            strbMetadataXml.append(strTimeStamp);
            strbMetadataXml.append("</timestamp>\n" + "      <buildNumber>");
            strbMetadataXml.append(strBuildNo);
            strbMetadataXml.append("</buildNumber>\n" + "    </snapshot>\n" + "    <lastUpdated>");
            strbMetadataXml.append(strDate);
            strbMetadataXml.append("</lastUpdated>\n" + "    <snapshotVersions>\n" + "      <snapshotVersion>\n" + "        <extension>pom</extension>\n" + "        <value>");
            strbMetadataXml.append(strValue);
            strbMetadataXml.append("</value>\n" + "        <updated>");
            strbMetadataXml.append(strDate);
            strbMetadataXml.append("</updated>\n" + "      </snapshotVersion>\n" + "      <snapshotVersion>\n" + "        <classifier>sources</classifier>\n" + "        <extension>jar</extension>\n" + "        <value>");
            strbMetadataXml.append(strValue);
            strbMetadataXml.append("</value>\n" + "        <updated>");
            strbMetadataXml.append(strDate);
            strbMetadataXml.append("</updated>\n" + "      </snapshotVersion>\n" + "      <snapshotVersion>\n" + "        <extension>jar</extension>\n" + "        <value>");
            strbMetadataXml.append(strValue);
            strbMetadataXml.append("</value>\n" + "        <updated>");
            strbMetadataXml.append(strDate);
            strbMetadataXml.append("</updated>\n" + "      </snapshotVersion>\n" + "    </snapshotVersions>\n" + "  </versioning>\n" + "</metadata>");
            resp.setContentType("application/xml");
            ServletOutputStream osResponse = resp.getOutputStream();
            ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strbMetadataXml.toString().getBytes("UTF-8")), osResponse);
         }
         else if (req.getRequestURL().toString().equals(strMvnBaseURL + strMvnBaseFileName + ".pom"))
         {
            // The pom is served only under the timestamped name; any other URL under the base
            // falls through without a body being written.
            StringBuilder strbPomXml = new StringBuilder();
            strbPomXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\" xmlns=\"http://maven.apache.org/POM/4.0.0\"\n" + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                  + "  <modelVersion>4.0.0</modelVersion>\n" + "  <groupId>");
            strbPomXml.append(strGroupId);
            strbPomXml.append("</groupId>\n  <artifactId>");
            strbPomXml.append(strArtifactId);
            strbPomXml.append("</artifactId>\n" + "  <version>");
            strbPomXml.append(strVersion);
            strbPomXml.append("</version>\n  \n" + "    <repositories>\n" + "        <repository>\n" + "            <id>artifactory2-libs-releases-local</id>\n"
                  + "            <url>http://artifacts.example/artifactory/libs-releases-local</url>\n" + "            <releases>\n" + "                <enabled>true</enabled>\n" + "            </releases>\n" + "            <snapshots>\n"
                  + "                <enabled>false</enabled>\n" + "            </snapshots>\n" + "        </repository>\n" + "        <repository>\n" + "            <id>artifactory2-libs-releases</id>\n"
                  + "            <url>http://artifacts.example/artifactory/libs-releases</url>\n" + "            <releases>\n" + "                <enabled>true</enabled>\n" + "            </releases>\n" + "            <snapshots>\n"
                  + "                <enabled>false</enabled>\n" + "            </snapshots>\n" + "        </repository>\n" + "        <repository>\n" + "            <id>artifactory2-libs-snapshots-local</id>\n"
                  + "            <url>http://artifacts.example/artifactory/libs-snapshots-local</url>\n" + "            <releases>\n" + "                <enabled>false</enabled>\n" + "            </releases>\n" + "            <snapshots>\n"
                  + "                <enabled>true</enabled>\n" + "            </snapshots>\n" + "        </repository>\n" + "    </repositories>\n" + "\n  \n" + "  \n" + "    <dependencies>\n" + "        <dependency>\n" + "            <groupId>dfki.km.delight</groupId>\n"
                  + "            <artifactId>json-over-http-delight</artifactId>\n" + "            <version>3.0-fluent-SNAPSHOT</version>\n" + "        </dependency>\n" + "        <dependency>\n" + "            <groupId>dfki.km.delight</groupId>\n"
                  + "            <artifactId>delight-server</artifactId>\n" + "            <version>3.0-fluent-SNAPSHOT</version>\n" + "        </dependency>\n" + "    </dependencies>\n" + "  \n" + "</project>");
            // The pom is sent as application/xml and encoded as UTF-8, matching its XML
            // declaration.
            resp.setContentType("application/xml");
            ServletOutputStream osResponse = resp.getOutputStream();
            ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strbPomXml.toString().getBytes("UTF-8")), osResponse);
         }

      }
   }

}
