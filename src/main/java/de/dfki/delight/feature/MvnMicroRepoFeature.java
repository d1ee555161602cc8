/*
 * Serves a small Maven repository over HTTP whose artifacts are client jars generated at runtime
 * from the registered handlers. On a request, applyFeature works out the group id, artifact id,
 * version and base URL, then processMvnRepoRequest derives snapshot file names and answers jar,
 * sources jar, maven-metadata.xml or pom requests. createJars writes one Java interface and one
 * client class per handler, compiles them in memory, and stores a binary jar and a source jar in
 * an in-memory file system. The two jar paths are cached per root URL in two maps, so each root
 * URL builds its pair once and later requests stream the stored jars.
 */
package de.dfki.delight.feature;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.Documentation;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.common.MethodAnalyzer;
import de.dfki.delight.common.MethodSignature;
import de.dfki.delight.common.ParameterInfo;
import de.dfki.delight.server.HandlerMethodInvocationManager;
import de.dfki.delight.server.doc.ContextualizedDocumentation;
import de.dfki.delight.server.util.PathUtils;
import de.dfki.delight.util.CharSequenceCompiler;
import de.dfki.delight.util.ResourceUtilz;
import de.dfki.delight.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.JavaFileObject;

import org.apache.commons.io.IOUtils;
import org.opencage.lindwurm.memory.MemoryFSProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expose a handler interface source jar and binary Jar as fake maven repo.
 */
@FeatureDescriptor(
        id = MvnMicroRepoFeature.ID,
        runlevel = 10000,
        paths = { "/{groupPath}/{artifactId}/{version}/.*" })
public class MvnMicroRepoFeature extends PathVariableReplacingFeature
{
    private static final Logger LOG = LoggerFactory.getLogger(MvnMicroRepoFeature.class);
    /**
     * The name of this Feature.
     */
    public static final String ID = "mvn-micro-repo";

    /**
     * Map the rootURL to the binaryJar.
     */
    private HashMap<String, Path> m_hsRootUrl2BinaryJar = new HashMap<>();
    /**
     * Map the rootURL to the sourceJar.
     */
    private HashMap<String, Path> m_hsRootUrl2SourceJar = new HashMap<>();
    /**
     * Used for snapshot timestamp of the jars.
     */
    private Date m_initDate = new Date();

    /**
     * The InMemory-FileSystem.
     */
    private FileSystem m_memoryFS = null;
    /**
     * The already used jarEntryNames. Maps: stringIdentityHashCodeJarOutputStream+"_"+JarEntryName to null
     */
    private HashSet<String> m_sJarEntryNames = new HashSet<String>();

    /**
     * Used for analyzing the annotated or explicitly declared 'Service' methods.
     */
    @Inject
    protected MethodAnalyzer m_methodAnalyzer;

    // Keys under which createDocumentationContext stores values in the local documentation
    // context.
    private interface ContextKey
    {
        String REPO_ID = "REPO_ID";
        String MVN_MICRO_REPO_GROUP_ID = "MVN_MICRO_REPO_GROUP_ID";
        String MVN_MICRO_REPO_ARTIFACT_ID = "MVN_MICRO_REPO_ARTIFACT_ID";
        String MVN_MICRO_REPO_VERSION = "MVN_MICRO_REPO_VERSION";
        String MVN_MICRO_GROUP_PATH = "MVN_MICRO_GROUP_PATH";
    }
    // Configuration option names read by setConfig, createDocumentationContext, applyFeature and
    // the pom branch of processMvnRepoRequest.
    public interface Option
    {
        String MICRO_MVN_VERSION = "mvn-micro-repo.version";
        String MICRO_MVN_ARTIFACT_ID = "mvn-micro-repo.artifactId";
        String MICRO_MVN_GROUP_ID = "mvn-micro-repo.groupId";
        String MICRO_MVN_GROUP_PATH = "mvn-micro-repo.groupPath";
        String MICRO_MVN_DELIGHT_VERSION = "mvn-micro-repo.delightVersion";
    }

    // Every injected config passes through here before the superclass stores it, so the stored
    // config always carries the group path option; with no group id configured that value is the
    // empty string.
    @Override
    @Inject
    protected void setConfig(DelightConfig config)
    {

        // The group path option is derived from the group id by replacing dots with slashes, e.g.
        // "my.service.group" gives "my/service/group", and it is only set when absent; a config
        // that already has it is used as it is.
        if ( !config.hasOption(Option.MICRO_MVN_GROUP_PATH))
        {
            // The stored config is a rebuilt copy that holds the derived option in addition to all
            // given options.
            super.setConfig(
                    config.toBuilder()
                            .setOption(Option.MICRO_MVN_GROUP_PATH, config.getOption(Option.MICRO_MVN_GROUP_ID, "").replaceAll("\\.", "/"))
                            .build()
            );
            // The logged value is read back from the config the superclass now holds, not from the
            // argument.
            LOG.info("Added missing option '{}': {}", Option.MICRO_MVN_GROUP_PATH, getConfig().getOption(Option.MICRO_MVN_GROUP_PATH));
        }
        else
        {
            super.setConfig(config);
        }
    }

    // Supplies the registered handler entries that createJars turns into generated interfaces and
    // clients.
    @Inject
    private HandlerMethodInvocationManager mHandlerMethodInvocationManager;


    public HandlerMethodInvocationManager getHandlerMethodInvocationManager() {
        return mHandlerMethodInvocationManager;
    }


    // Runs after injection, so the logged options already include any group path added by
    // setConfig.
    @PostConstruct
    public void init(){
        LOG.debug("Will use these options: {}", getConfig().getOptions());
        LOG.debug("Will listen to these paths: {}", paths());
    }


    // Builds the values shown in the documentation for this feature; the global context must carry
    // a non-null ROOT_URL, because replaceAll is called on it directly.
    public ContextualizedDocumentation.Context createDocumentationContext(ContextualizedDocumentation.Context globalContext)
    {
        ContextualizedDocumentation.Context localContext = new ContextualizedDocumentation.Context();
        String rootUrl = globalContext.get("ROOT_URL");
        localContext.put( ContextKey.REPO_ID, "delightServiceRepository@" + rootUrl.replaceAll("\\W", ""));
        localContext.put( ContextKey.MVN_MICRO_REPO_GROUP_ID, getConfig().getOption( Option.MICRO_MVN_GROUP_ID ));
        localContext.put( ContextKey.MVN_MICRO_REPO_ARTIFACT_ID, getConfig().getOption( Option.MICRO_MVN_ARTIFACT_ID ));
        localContext.put( ContextKey.MVN_MICRO_REPO_VERSION, getConfig().getOption( Option.MICRO_MVN_VERSION ));
        localContext.put( ContextKey.MVN_MICRO_GROUP_PATH, getConfig().getOption( Option.MICRO_MVN_GROUP_PATH ));
        return localContext;
    }

    public boolean applyFeature(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LOG.info("applyFeature: {}", request.getRequestURI());

        // The root URL is read again inside processMvnRepoRequest and createJars, where it keys
        // the jar maps.
        String strRootURL = PathUtils.getRootURL(request);

        String strGroupId = getConfig().getOption(Option.MICRO_MVN_GROUP_ID,
                strRootURL.substring(strRootURL.lastIndexOf('/') + 1).replaceAll("[:.]", "_"));

        String strArtifactId = getConfig().getOption(Option.MICRO_MVN_ARTIFACT_ID);
        // The artifact id is built before the "Group" suffix below is added, so the default pair
        // is e.g. "127_0_0_1_7998ServiceInterface" and "127_0_0_1_7998Group".
        if(StringUtils.nullOrWhitespace(strArtifactId)){
            strArtifactId = strGroupId + "ServiceInterface";
        }
        // The suffix is only added to a derived group id; a configured group id is used unchanged.
        if(StringUtils.nullOrWhitespace(getConfig().getOption(Option.MICRO_MVN_GROUP_ID)))
        {
            strGroupId = strGroupId+"Group";
        }

        String strVersion = getConfig().getOption(Option.MICRO_MVN_VERSION);
        if(StringUtils.nullOrWhitespace(strVersion))
        {
            // A missing or blank version falls back to a snapshot version, which
            // processMvnRepoRequest turns into timestamped file names.
            strVersion = "fluent-SNAPSHOT";
        }

        // Dots of the group id become path segments, e.g. group "my.service.group", artifact
        // "ExampleServiceInterface" and the default version give root +
        // "/my/service/group/ExampleServiceInterface/fluent-SNAPSHOT/"; the group path option is
        // not consulted here.
        String strMvnBaseURL = strRootURL
                +"/" +strGroupId.replace('.', '/')+"/" +strArtifactId+"/" +strVersion+"/";

        processMvnRepoRequest( request, response, strMvnBaseURL, strGroupId, strArtifactId, strVersion);

        // The feature reports the request as handled even when the URL matched none of the
        // repository files and nothing was written.
        return true;
    }

    /**
     * Return the string representation of the given class or type that can be used in java code.
     *
     * @param type to examine
     * @return appropriate string representation
     */
    protected String getTypeString (java.lang.reflect.Type type)
    {
        // Type.getTypeName yields forms like "a.B$C" or "java.lang.String[][]"; the replacements
        // turn nested class names into source text such as "a.B.C", the others find nothing left
        // to rewrite.
        String strTypeString = type.getTypeName();
        // Applies to generic arguments too, e.g. "java.util.List<a.B$C>" becomes
        // "java.util.List<a.B.C>".
        strTypeString = strTypeString.replace('$','.');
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

    /**
     * Escape the given text so that it can be placed between the quotes of a java string literal.
     *
     * @param str the text to escape
     * @return the escaped text
     */
    private static String escapeJavaString(String str)
    {
        // Used for the root URL that is embedded as a string literal in the generated client
        // source.
        StringBuilder strb = new StringBuilder(str.length());
        for (char c : str.toCharArray())
        {
            // Each character is mapped on its own, so a backslash written by one case is never
            // escaped a second time.
            switch (c)
            {
                case '\\': strb.append("\\\\"); break;
                case '"': strb.append("\\\""); break;
                case '\n': strb.append("\\n"); break;
                case '\r': strb.append("\\r"); break;
                default:
                    // Remaining control characters and DEL become three-digit octal escapes, e.g.
                    // a tab (code 9) becomes "\011", which a Java string literal accepts.
                    if (c < 0x20 || c == 0x7f)
                    {
                        strb.append(String.format("\\%03o", (int) c));
                    }
                    else
                    {
                        strb.append(c);
                    }
            }
        }
        return strb.toString();
    }

    /**
     * Add the content of the given stream as entry to the jar, unless an entry with that path was already added.
     * @param strSourcePath the path of the jar entry
     * @param sourceInputStream the content of the entry; closed afterwards
     * @param jarOutputStream the jar to write to
     * @throws IOException if reading or writing fails
     */
    protected void add2Jar(String strSourcePath, InputStream sourceInputStream, JarOutputStream jarOutputStream)
            throws IOException
    {
        // Stays null until the entry is opened, so the finally block closes only a stream this
        // method wrapped; the duplicate path closes the source directly.
        BufferedInputStream in = null;
        try
        {
            // Jar entry names use forward slashes, so Windows-style separators are normalised
            // before the duplicate check and the entry are created.
            strSourcePath = strSourcePath.replace("\\", "/");
            // The key joins the identity hash of the stream with the entry path, so the same path
            // may appear once in each jar; a second add for the same jar only closes its stream,
            // which keeps JarOutputStream from failing on a duplicate entry.
            if(!m_sJarEntryNames.add(System.identityHashCode(jarOutputStream)+"_"+strSourcePath))
            {
                sourceInputStream.close();
                return;
            }
            JarEntry entry = new JarEntry(strSourcePath);
            // Each entry gets the time of the build, not of the source it was read from.
            entry.setTime(System.currentTimeMillis());
            jarOutputStream.putNextEntry(entry);
            in = new BufferedInputStream(sourceInputStream);

            // Copies in 1024-byte chunks until read reports -1 at end of stream.
            byte[] buffer = new byte[1024];
            while (true)
            {
                int count = in.read(buffer);
                if (count == -1)
                {
                    break;
                }
                jarOutputStream.write(buffer, 0, count);
            }
            // The entry must be closed before the next putNextEntry on the same jar stream.
            jarOutputStream.closeEntry();
        }
        finally
        {
            if (in != null)
            {
                // Closing the buffered wrapper also closes the given source stream, so callers
                // hand over ownership of it.
                in.close();
            }
        }
    }

    /**
     * Create the binary- and sourceJar. Store them in {@link #m_hsRootUrl2BinaryJar} and {@link
     * #m_hsRootUrl2SourceJar}. Synchronized, so concurrent first requests build the jars once.
     * @param req the current request to determine the rootPath
     * @throws DelightException if the jars could not be built
     */
    protected synchronized void createJars(HttpServletRequest req) throws DelightException
    {
        // Declared outside the try so the finally block can close them whether building succeeds
        // or fails.
        JarOutputStream osBinaryJar = null;
        JarOutputStream osSourceJar = null;
        try
        {
            String strRootURL = PathUtils.getRootURL(req);

            // The cache is keyed by root URL, so a service reached under two different root URLs
            // builds and stores two jar pairs.
            if(m_hsRootUrl2BinaryJar.get(strRootURL) != null)
            {
                //Jar already build.
                return;
            }

            //create temporary jars (binary and source) for later download:
            HandlerMethodInvocationManager invocationManager = getHandlerMethodInvocationManager();
            Set<Map.Entry<String, Object>> handlerEntries = invocationManager.getRegisteredHandlerEntries();
            String strBinaryJarName = "/"+strRootURL.replaceAll("\\W", "_")+"binary.jar";
            String strSourceJarName = "/"+strRootURL.replaceAll("\\W", "_")+"source.jar";

            // All generated interfaces and clients go into this one package, which also fixes
            // their paths inside the jars.
            String strPackage = "clients";
            osBinaryJar = openJarInMemory(strBinaryJarName);
            osSourceJar = openJarInMemory(strSourceJarName);
            // Each handler yields an interface named from its handler name plus "Interface" and a
            // client plus "Client", both compiled together below.
            for(Map.Entry<String, Object> handlerEntry : handlerEntries)
            {
                String strHandlerName = handlerEntry.getKey();
                Object handlerInstance = handlerEntry.getValue();
                // E.g. handler name "my-service" becomes "my_service", so the classes are
                // "My_serviceInterface" and "My_serviceClient"; an empty name makes substring
                // fail, and that exception is wrapped into the DelightException below.
                strHandlerName = strHandlerName.replaceAll("\\W", "_");

                StringBuilder strbHandlerInterfaceSource = new StringBuilder();
                strbHandlerInterfaceSource.append("package "+strPackage+";");
                strbHandlerInterfaceSource.append("\nimport javax.inject.Named;");
                strbHandlerInterfaceSource.append("\npublic interface ");
                String strInterfaceClassName = strHandlerName.substring(0, 1).toUpperCase()+strHandlerName.substring(1)+"Interface";
                String strClientClassName = strHandlerName.substring(0, 1).toUpperCase()+strHandlerName.substring(1)+"Client";
                strbHandlerInterfaceSource.append(strInterfaceClassName);
                strbHandlerInterfaceSource.append("\n{");

                // getMethods returns every public method including inherited ones, hence the
                // filters below for Object methods, lifecycle callbacks and hidden methods.
                Method[] handlerMethods = handlerInstance.getClass().getMethods();
                for( Method handlerMethod : handlerMethods )
                {
                            //filter toString etc. etc.:
                   if(handlerMethod.getDeclaringClass().equals(Object.class))
                   {
                       continue;
                   }
                   if(handlerMethod.getAnnotation( PreDestroy.class )!=null)
                   {
                       continue;
                   }
                   if(handlerMethod.getAnnotation( PostConstruct.class )!=null)
                   {
                       continue;
                   }
                    //do no create proxy for methods annotation with the 'de.dfki.delight.annotation.Documentation' annotation and the 'hide' configuration property set to 'true'
                    final Documentation docuAnnotation = handlerMethod.getAnnotation( Documentation.class );
                    if ( docuAnnotation != null && docuAnnotation.hide())
                    {
                        continue;
                    }
                    // The analyzer supplies the exposed method name, the API representation type
                    // of the return value and the parameter list used for the signature.
                    MethodSignature analyzedMethod = m_methodAnalyzer.analyzeMethod(handlerMethod);
                    strbHandlerInterfaceSource.append("\n\n\n    ");
                    String strDocu = null;
                    if(docuAnnotation!=null)
                    {
                        strDocu = docuAnnotation.value();
                    }
                    if(strDocu!=null)
                    {
                        // Each line break in the documentation text becomes a new line starting
                        // with "* ", e.g. "Adds.\nReturns sum" becomes "* Adds." and "* Returns
                        // sum" inside the Javadoc block.
                        strbHandlerInterfaceSource.append("/**"+"\n    ").append("* "+strDocu.replaceAll("\n", "\n\\* ")).append("\n    **/"+"\n    ");
                    }
                    String strMethodName = analyzedMethod.getMethodName();
                    String strReturnType = getTypeString(analyzedMethod.getReturnParameterInfo().getApiRepresentationType());
                    // Every kept handler method becomes one abstract interface method; the return
                    // type comes from getTypeString so nested and array types read as Java source.
                    strbHandlerInterfaceSource.append("public ").append(strReturnType).append(' ').append(strMethodName).append('(');
                    // Counts only the parameters actually written, so a skipped injected first
                    // parameter does not leave a leading comma.
                    int i = 0;
                    for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos()) {
                        if (parameterInfo.isInjectedHttpServletParameter(InjectRequest.class)) {
                            // skip parameters annotated with @InjectRequest as those will be filled automatically by
                            // the server
                            continue;
                        }
                        if (i++ != 0) {
                            strbHandlerInterfaceSource.append(", ");
                        }
                        String strParameterName = parameterInfo.getParameterName();
                        String strParameterType = getTypeString(parameterInfo.getApiRepresentationType());
                        // Each written parameter carries its name in a @Named annotation, which is
                        // why the generated source imports javax.inject.Named.
                        strbHandlerInterfaceSource.append("@Named(\""+strParameterName+"\")").append(strParameterType).append(' ').append(strParameterName);

                    }
                    strbHandlerInterfaceSource.append(");");
                }
                strbHandlerInterfaceSource.append("\n}");

                // With the fixed package this gives paths such as
                // "clients/My_serviceInterface.class" and "clients/My_serviceInterface.java", used
                // both to fetch compiled bytes and as jar entry names.
                String strInterfaceClassFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
                String strInterfaceSourceFilePath = strPackage + "/" + strInterfaceClassName.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension;

                String strClientClassFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
                String strClientSourceFilePath = strPackage + "/" + strClientClassName.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension;

                // The generated client keeps one interface instance in a static field and creates
                // it on the first getInstance call through Delight with the default config, bound
                // to this root URL and handler name.
                StringBuilder strbClientSource = new StringBuilder();
                strbClientSource.append("package "+strPackage+";");
                strbClientSource.append("\npublic class "+strClientClassName+"\n{");
                strbClientSource.append("\n   static protected "+strPackage+"." + strInterfaceClassName + " m_singleton;\n");
                strbClientSource.append("\n   public static "+strPackage+"." + strInterfaceClassName + " getInstance() throws de.dfki.delight.DelightException\n   {");
                strbClientSource.append("\n      if(m_singleton==null)");
                strbClientSource.append("\n      {");
                strbClientSource.append("\n         de.dfki.delight.Delight delight = new de.dfki.delight.Delight(de.dfki.delight.DelightConfigFinder.getDefaultConfig());");
                strbClientSource.append("\n         m_singleton = delight.connectingTo(\""+escapeJavaString(strRootURL)+"\").usingApi(\""+strHandlerName+"\", "+strPackage+"." + strInterfaceClassName + ".class);");
                strbClientSource.append("\n      }\n");
                strbClientSource.append("\n      return m_singleton;");
                strbClientSource.append("\n   }");
                strbClientSource.append("\n}");

                // "-g" compiles with debug information; the class path is the JVM's own plus, when
                // the available class loader is a URLClassLoader, each of its URLs converted to a
                // file path.
                LinkedList<String> llOptions = new LinkedList<>();
                StringBuilder strbClassPath = new StringBuilder();
                llOptions.add("-g");
                llOptions.add("-cp");
                strbClassPath.append(System.getProperty("java.class.path"));


                ClassLoader classLoader = ResourceUtilz.getAvailableClassLoader();
                if(classLoader instanceof URLClassLoader){
                    for(URL url : ((URLClassLoader)classLoader).getURLs()){
                        strbClassPath.append(System.getProperty("path.separator"));
                        strbClassPath.append(new File(url.getPath()));
                    }
                }
                llOptions.add(strbClassPath.toString());


                // Insertion order is kept, so the interface is listed before the client that
                // refers to it; both are passed to one compile call.
                LinkedHashMap<String, CharSequence> hsClassName2Source = new LinkedHashMap<>();
                hsClassName2Source.put(strPackage+"."+strInterfaceClassName, strbHandlerInterfaceSource);
                hsClassName2Source.put(strPackage+"."+strClientClassName, strbClientSource);

                CharSequenceCompiler<?> charSequenceCompiler = new CharSequenceCompiler<>(classLoader, llOptions);
                charSequenceCompiler.compile(hsClassName2Source, null);
                // The compiled class bytes are read back from the compiler's class loader by the
                // same relative path used for the jar entry.
                InputStream isInterface = charSequenceCompiler.getClassLoader().getResourceAsStream(strInterfaceClassFilePath);
                add2Jar(strInterfaceClassFilePath, isInterface, osBinaryJar);
                // Source entries are the exact generated text encoded as UTF-8.
                ByteArrayInputStream isHandlerInterfaceSource = new ByteArrayInputStream(strbHandlerInterfaceSource.toString().getBytes("UTF-8"));
                add2Jar(strInterfaceSourceFilePath, isHandlerInterfaceSource, osSourceJar);


                InputStream isClient = charSequenceCompiler.getClassLoader().getResourceAsStream(strClientClassFilePath);
                add2Jar(strClientClassFilePath, isClient, osBinaryJar);
                add2Jar(strClientSourceFilePath, new ByteArrayInputStream(strbClientSource.toString().getBytes("UTF-8")), osSourceJar);

                // Classes the handler's methods depend on are copied into the binary jar only;
                // names whose class file cannot be found as a resource are skipped.
                Set<String> dependencyClassNames4handler = ResourceUtilz.getMethodDependencyClassNames(handlerInstance.getClass(), true);
                for(String strdependClassName : dependencyClassNames4handler)
                {
                    String strPath4Class = strdependClassName.replace('.', '/') + JavaFileObject.Kind.CLASS.extension;
                    InputStream isClass = ResourceUtilz.getResource(strPath4Class);
                    if(isClass==null)
                    {
                        continue;
                    }
                    // A class shared by several handlers is written once per jar, because add2Jar
                    // ignores a repeated path for the same jar stream.
                    add2Jar(strPath4Class, isClass, osBinaryJar);
                }

            }
            // Closing finishes each jar in the in-memory file system; the paths are cached only
            // after this, so a failed build leaves no entry and a later request builds again.
            osBinaryJar.flush();
            osBinaryJar.close();
            osSourceJar.flush();
            osSourceJar.close();
            // Only paths are stored; each download opens a new stream on the finished jar.
            m_hsRootUrl2BinaryJar.put(strRootURL, m_memoryFS.getPath(strBinaryJarName));
            m_hsRootUrl2SourceJar.put(strRootURL, m_memoryFS.getPath(strSourceJarName));


        }
        catch (Exception e)
        {
            // Any failure, including compilation, reading class files or writing the jars, reaches
            // the caller as a DelightException with the cause attached.
            throw new DelightException("Error while creating the dynamic client jars. Maybe the " +
                    "service doesn't run with an java SDK, which is necessary for compiling the clients?"
                    , e);
        }
        finally
        {
            // On success the streams are already closed; this covers the paths that leave the try
            // early with an exception.
            IOUtils.closeQuietly(osBinaryJar);
            IOUtils.closeQuietly(osSourceJar);
        }
    }

    /**
     * Process the request and answer the questions of the faked maven repository.
     * <P/>
     * <B>Usage:</B>
     * <P/>
     * e.g. if the rootUrl of the service is "http://127.0.0.1:7998/" and the mvnServerGroup is
     * "my.service.group":
     * <P/>
     * <UL>
     * <LI>To add the client jar to your java-path (e.g. maven pom.xml) or your eclipse 'build path',
     * specify the dependency 'my.service.group:ExampleServiceInterface:fluent-SNAPSHOT' or use the
     * jar: {@code http://127.0.0.1:7998/my/service/group/ExampleServiceInterface/fluent-SNAPSHOT/ExampleServiceInterface-fluent-SNAPSHOT.jar}
     * </LI>
     * <LI>To add the client jar with sourceCode for your IDE, specify the dependency
     * 'my.service.group:ExampleServiceInterface:fluent-SNAPSHOT:sources' or use the jar: {@code
     * http://127.0.0.1:7998/my/service/group/ExampleServiceInterface/fluent-SNAPSHOT/ExampleServiceInterface-fluent-SNAPSHOT-sources.jar}
     * </LI>
     * </UL>
     * <P/>
     *
     * @param req            the servletrequest
     * @param resp           the response to add the jars etc pp.
     * @param strMvnBaseURL  the base url for this maven repository
     * @param strGroupId     the group id to use
     * @param strArtifactId  the artifactId to use
     * @param strVersion     the version to use
     */
    private void processMvnRepoRequest(HttpServletRequest req, HttpServletResponse resp,
            String strMvnBaseURL, String strGroupId, String strArtifactId, String strVersion)
            throws Exception
    {

        // make groupId, artifactId, version and timestamp maven compatible
        String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(m_initDate);
        // Both formats use the fixed creation date of this feature, so metadata and file names
        // stay the same across requests for the lifetime of the instance.
        String strTimeStamp = new SimpleDateFormat("yyyyMMdd.HHmmss").format(m_initDate);
        String strBuildNo = "1";
        // The first "-SNAPSHOT" is replaced by the timestamp and build number, e.g.
        // "fluent-SNAPSHOT" becomes "fluent-" + timestamp + "-1"; a version without it just gets
        // the suffix appended.
        String strValue = strVersion.replaceFirst("-SNAPSHOT", "")+"-"+strTimeStamp+"-"+strBuildNo;
        String strMvnBaseFileName = strArtifactId+"-"+strValue;
        // Requests may use either the timestamped name or the plain "artifact-version" name; both
        // branches below accept each.
        String strMvnBaseFileNameSimple = strArtifactId+"-"+strVersion;

        String strRootURL = PathUtils.getRootURL(req);

        // Jars are built before any request is matched, so even metadata and pom requests trigger
        // the build on first access, and fail with it.
        createJars(req);
        // Matches against the full request URL including scheme, host and port, so the base URL
        // from applyFeature must agree with how the client addressed the server.
        if(req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileName+".jar") ||
                req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileNameSimple+".jar"))
        {
            resp.setContentType("application/java-archive");
            ServletOutputStream osResponse = resp.getOutputStream();
            // The stored path is opened again on each request, so any number of downloads read the
            // same jar.
            ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2BinaryJar.get(strRootURL)), osResponse);
        }
        else
        if(req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileName+"-sources.jar") ||
                req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileNameSimple+"-sources.jar"))
        {
            resp.setContentType("application/java-archive");
            ServletOutputStream osResponse = resp.getOutputStream();
            ResourceUtilz.inputStream2OutputStream(Files.newInputStream(m_hsRootUrl2SourceJar.get(strRootURL)), osResponse);
        }
        else
        if(req.getRequestURL().toString().equals(strMvnBaseURL+"maven-metadata.xml"))
        {
            // Advertises one snapshot with three files, the pom, the sources jar and the binary
            // jar, all with the same timestamped value and update time.
            String strMetadata =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                    "<metadata>\n"+
                    "  <groupId>"+strGroupId+
                    "  </groupId>\n"+
                    "  <artifactId>"+strArtifactId+
                    "  </artifactId>\n"+
                    "  <version>"+strVersion+"-"+strDate+
                    "  </version>\n"+
                    "  <versioning>\n"+
                    "    <snapshot>\n"+
                    "      <timestamp>"+strTimeStamp+
                    "      </timestamp>\n"+
                    "      <buildNumber>"+strBuildNo+
                    "      </buildNumber>\n"+
                    "    </snapshot>\n"+
                    "    <lastUpdated>"+strDate+
                    "    </lastUpdated>\n"+
                    "    <snapshotVersions>\n"+
                    "      <snapshotVersion>\n"+
                    "        <extension>pom</extension>\n"+
                    "        <value>"+strValue+
                    "        </value>\n"+
                    "        <updated>"+strDate+
                    "        </updated>\n"+
                    "      </snapshotVersion>\n"+
                    "      <snapshotVersion>\n"+
                    "        <classifier>sources</classifier>\n"+
                    "        <extension>jar</extension>\n"+
                    "        <value>"+strValue+
                    "        </value>\n"+
                    "        <updated>"+strDate+
                    "        </updated>\n"+
                    "      </snapshotVersion>\n"+
                    "      <snapshotVersion>\n"+
                    "        <extension>jar</extension>\n"+
                    "        <value>"+strValue+
                    "        </value>\n"+
                    "        <updated>"+strDate+
                    "       </updated>\n"+
                    "      </snapshotVersion>\n"+
                    "    </snapshotVersions>\n"+
                    "  </versioning>\n"+
                    "</metadata>";
            resp.setContentType("application/xml");
            ServletOutputStream osResponse = resp.getOutputStream();
            ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strMetadata.getBytes("UTF-8")), osResponse);
        }
        else
        if(req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileName+".pom") ||
                req.getRequestURL().toString().equals(strMvnBaseURL+strMvnBaseFileNameSimple+".pom"))
        {
            // Only pom requests need this option; without it the request fails instead of writing
            // a pom.
            String strJsonOverHttpDelightVersion = getConfig().getOption(Option.MICRO_MVN_DELIGHT_VERSION);
            if(strJsonOverHttpDelightVersion==null)
            {
                throw new DelightException("Option '"+Option.MICRO_MVN_DELIGHT_VERSION + "' not set");
            }
            // The dependency's group id is read from the build properties, with a fallback when
            // the property is missing.
            String buildGroupId = Delight.readBuildProperties().getProperty("project.groupId", "dfki.km.delight");
            // The pom names this artifact, lists three remote repositories and declares a single
            // dependency on json-over-http-delight at the configured version.
            String strPomXml =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\" xmlns=\"http://maven.apache.org/POM/4.0.0\"\n" +
                    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                    "  <modelVersion>4.0.0</modelVersion>\n" +
                    "  <groupId>"+strGroupId+
                    "  </groupId>\n" +
                    "  <artifactId>"+strArtifactId+
                    "  </artifactId>\n" +
                    "  <version>"+strVersion+
                    "  </version>\n" +
                    "  \n" +
                    "    <repositories>\n" +
                    "        <repository>\n" +
                    "            <id>artifactory2-libs-releases-local</id>\n" +
                    "            <url>http://repo.example/artifactory/libs-releases-local</url>\n" +
                    "            <releases>\n" +
                    "                <enabled>true</enabled>\n" +
                    "            </releases>\n" +
                    "            <snapshots>\n" +
                    "                <enabled>false</enabled>\n" +
                    "            </snapshots>\n" +
                    "        </repository>\n" +
                    "        <repository>\n" +
                    "            <id>artifactory2-libs-releases</id>\n" +
                    "            <url>http://repo.example/artifactory/libs-releases</url>\n" +
                    "            <releases>\n" +
                    "                <enabled>true</enabled>\n" +
                    "            </releases>\n" +
                    "            <snapshots>\n" +
                    "                <enabled>false</enabled>\n" +
                    "            </snapshots>\n" +
                    "        </repository>\n" +
                    "        <repository>\n" +
                    "            <id>artifactory2-libs-snapshots-local</id>\n" +
                    "            <url>http://repo.example/artifactory/libs-snapshots-local</url>\n" +
                    "            <releases>\n" +
                    "                <enabled>false</enabled>\n" +
                    "            </releases>\n" +
                    "            <snapshots>\n" +
                    "                <enabled>true</enabled>\n" +
                    "            </snapshots>\n" +
                    "        </repository>\n" +
                    "    </repositories>\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "    <dependencies>\n" +
                    "        <dependency>\n" +
                    "            <groupId>"+buildGroupId+"</groupId>\n" +
                    "            <artifactId>json-over-http-delight</artifactId>\n" +
                    "            <version>"+strJsonOverHttpDelightVersion+"</version>\n" +
                    "        </dependency>\n" +
                    "    </dependencies>\n" +
                    "  \n" +
                    "</project>";



            resp.setContentType("application/xml");
            ServletOutputStream osResponse = resp.getOutputStream();
            ResourceUtilz.inputStream2OutputStream(new ByteArrayInputStream(strPomXml.getBytes("UTF-8")), osResponse);
        }
    }

    /**
     * Open a new jar with a manifest in the in-memory FileSystem, creating the FileSystem on first use.
     *
     * @param strJarPath the path of the jar inside the FileSystem
     * @return the stream to write the jar entries to
     */
    protected JarOutputStream openJarInMemory(String strJarPath) throws IOException
    {
        // Created on first use; the only caller shown, createJars, is synchronized, so the file
        // system is created under that lock.
        if (m_memoryFS == null)
        {
            m_memoryFS = new MemoryFSProvider().newFileSystem(URI.create("memoryfs:delight/"), Collections.<String, Object> emptyMap());
        }

        Path pJar = m_memoryFS.getPath(strJarPath);
        // Files.newOutputStream creates the file or truncates an existing one, so a rebuild under
        // the same name overwrites the earlier jar.
        OutputStream osJar = Files.newOutputStream(pJar);

        Manifest manifest = new Manifest();
        // The manifest declares version 1.0 and is written as the first jar entry by the
        // JarOutputStream constructor.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        return new JarOutputStream(osJar, manifest);

    }


    // Delegates to the inherited asString for the textual form of this feature.
    @Override
    public String toString()
    {
        return asString();
    }
}
