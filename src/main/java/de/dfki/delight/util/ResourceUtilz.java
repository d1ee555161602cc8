package de.dfki.delight.util;

import de.dfki.delight.annotation.Documentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ResourceUtilz {

  /**
   * Get a useable class loader as different platforms, optimizing modes and tool environments may have properly loaded the classes (that
   * require resources) using different classloaders ;-/.
   *
   * @return a applicable ClassLoader
   */
  public static ClassLoader getAvailableClassLoader() {
    // See if we can get the class loader from a class - try several possibilities
    ClassLoader classLoader = Class.class.getClassLoader();
    if (classLoader == null) {
      classLoader = ResourceUtilz.class.getClassLoader();
    }
    if (classLoader == null) {
      // This asks the same class as the line before, so it returns the same loader.
      classLoader = new ResourceUtilz().getClass().getClassLoader();
    }
    return classLoader;
  }

  /**
   * Get InputStream for a ressource that lies in this archive (file in jar) or directory (file in directory).
   *
   * @param strResourcePath a path from the classloader's root to the resource (with or without leading slash like
   * "/de/dfki/thesis/rdf2go/reasoner/test/jAnalyzer/Test_Simple.java")
   * @return an inputstream to the ressource if found, otherwise null
   * @throws Exception if the resource URL or the jar file can not be read
   */
  public static InputStream getResource(String strResourcePath) throws Exception {

    ClassLoader classLoader = ResourceUtilz.getAvailableClassLoader();
    // Strip leading slash as it will confuse the resource lookup, if existing.
    // Also path elements (like folder names) are not allowed to start with a slash
    // Hence we remove any existing leadings slash.Eg, "/de/dfki/thesis..." becomes "de/dfki/thesis..."
    if (strResourcePath.startsWith("/")) {
      strResourcePath = strResourcePath.substring(1);
    }

    // Slash is used for folders in jars AND directories
    URL dirURL = classLoader.getResource(strResourcePath);
    if (dirURL == null) {
      Logger.getLogger(ResourceUtilz.class.getName()).warning("the classLoaders resource URL for the resource path '" + strResourcePath + "' was null.");
      return null;
    }

    // Case 1: file
    if (dirURL.getProtocol().equals("file")) {
      // A file URL can point to a directory; only a regular file gets a stream.
      File fileInResourcePath = new File(dirURL.toURI());

      if (fileInResourcePath.isFile()) {
        return new FileInputStream(fileInResourcePath);
      }
    }

    // Case 2: jar
    if (dirURL.getProtocol().equals("jar")) { // A JAR path
      // A jar URL path holds the jar location before the "!" and the entry path after it.
      String strJarPath = dirURL.getPath().substring(0, dirURL.getPath().indexOf("!")); // strip out only the JAR file

      // Depending on the environment the jar path may or may not carry a "file:" (or "jar:") prefix;
      // such prefixes are stripped so the rest of the code works the same for both cases.
      if (strJarPath.startsWith("file:")) {
        strJarPath = strJarPath.substring(5);
      } else if (strJarPath.startsWith("jar:")) {
        strJarPath = strJarPath.substring(4);
      }
      String strTmpJarPath = null;
      // In case we got a http URL as a dependencey we need to first copy its content to a local File
      if (strJarPath.startsWith("http://")) {
        // A remote jar is copied to a temp file first so it can be opened as a JarFile. The temp
        // file is deleted once the search is done.
        strTmpJarPath = File.createTempFile("tmpJarDeleteMeIfYouSeeMe", null).getAbsolutePath();
        inputStream2File(new URL(strJarPath).openStream(), strTmpJarPath);
        strJarPath = strTmpJarPath;
      }

      // The jar path may contain URL escapes such as %20, which are decoded here.
      JarFile jarFile = new JarFile(URLDecoder.decode(strJarPath, "UTF-8"));
      Enumeration<JarEntry> allJarEntries = jarFile.entries();

      // Get path to resource within the jar archive
      String strResourcePathNoLeadingSlash = strResourcePath;
      if (strResourcePath.startsWith("/")) {
        strResourcePathNoLeadingSlash = strResourcePath.substring(1);
      }

      // Search the jar entries for the resource
      while (allJarEntries.hasMoreElements()) {
        String strJarEntryName = allJarEntries.nextElement().getName();

        // Discard all folders
        if (strJarEntryName.endsWith("/")) {
          continue;
        }

        // Determine if this is the entry we're looking for
        int i = strJarEntryName.indexOf(strResourcePathNoLeadingSlash);
        // Index 1 also matches an entry name with one leading character before the resource path.
        if (i == 0 || i == 1) {
          // We nominated a JAR file entry that starts with the path to what we're looking for
          // Discard the preceding path and check if nothing is left over
          String strEntryWithoutPrefix = strJarEntryName.replaceFirst(Pattern.quote(strResourcePathNoLeadingSlash), "");
          if (strEntryWithoutPrefix.startsWith("/")) {
            strEntryWithoutPrefix = strEntryWithoutPrefix.substring(1); // remove the leading slash
          }
          if (strEntryWithoutPrefix.length() == 0) {

            // The stream comes from the class loader, not the jar file, so it stays open after the
            // jar file is closed below.
            InputStream jarEntryStream = classLoader.getResourceAsStream(strJarEntryName);

            jarFile.close();
            if (strTmpJarPath != null && !new File(strTmpJarPath).delete()) {
              new File(strTmpJarPath).deleteOnExit();
            }
            return jarEntryStream;
          }
        }
      }
      jarFile.close();

      if (strTmpJarPath != null) {
        try {
          // delete reports failure by returning false, so the file is then left to deleteOnExit.
          if (!new File(strTmpJarPath).delete()) {
            new File(strTmpJarPath).deleteOnExit();
          }
        } catch (Exception e) {
          try {
            new File(strTmpJarPath).deleteOnExit();
          } catch (Exception e1) {
            Logger.getLogger(ResourceUtilz.class.getName()).log(Level.FINE, "Error", e1);
          }
        }
      }
    }
    // Any protocol other than file or jar is rejected. A file URL that is a directory returns
    // null.
    if (dirURL.getProtocol().equals("jar") || dirURL.getProtocol().equals("file")) {
      return null;
    } else {
      throw new UnsupportedOperationException("Cannot list and copy files for URL " + dirURL);
    }
  }

  /**
   * Copies the stream to the file, then closes both the input and the output.
   */
  public static void inputStream2File(InputStream isContent, String strFileName) throws Exception {
    try (InputStream in = isContent; OutputStream out = new FileOutputStream(new File(strFileName))) {
      int len;
      byte[] buf = new byte[1024];
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      out.flush();
    }

  }

  /**
   * Closes both streams when done, so the caller cannot use the target afterwards.
   */
  public static void inputStream2OutputStream(InputStream isContent, OutputStream osTarget) throws Exception {
    try (InputStream in = isContent; OutputStream out = osTarget) {
      int len;
      byte[] buf = new byte[1024];
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      out.flush();
    }

  }

  /**
   * Recursively scan for (additional) used dependencies of this class.
   *
   * @param class2Check the class according to which will the hsDependClassNames set extended
   * @param hsDependClassNames the set of already collected dependencies
   */
  public static void getDependencyClassNames(Class<? extends Object> class2Check, Set<String> hsDependClassNames) {

    // methods
    Method[] arrMethods = class2Check.getMethods();

    for (Method method : arrMethods) {

      Class<?> returnType = method.getReturnType();
      checkOneType(returnType, hsDependClassNames);

      // check parameter types if they are object types
      Class<?>[] paraTypesOfMethod = method.getParameterTypes();
      for (Class<?> paramType : paraTypesOfMethod) {
        checkOneType(paramType, hsDependClassNames);
      }
    }

    // fields
    Field[] arrFields = class2Check.getFields();

    for (Field field : arrFields) {

      // get the type of the field
      Class<?> fieldType = field.getType();
      checkOneType(fieldType, hsDependClassNames);

      // get types of gen type args
      Type genericType = field.getGenericType();
      checkOneType(genericType, hsDependClassNames);

    }

    // look into declared classes
    Class<?>[] someClasses = class2Check.getDeclaredClasses();
    for (Class<?> someType : someClasses) {
      checkOneType(someType, hsDependClassNames);
    }

    // look into declaring class
    Class<?> declaringClass = class2Check.getDeclaringClass();
    checkOneType(declaringClass, hsDependClassNames);

    // look into enclosing class
    Class<?> enclosingClass = class2Check.getEnclosingClass();
    checkOneType(enclosingClass, hsDependClassNames);

    // look into interfaces
    Class<?>[] interfaces = class2Check.getInterfaces();
    for (Class<?> interfaceClass : interfaces) {
      checkOneType(interfaceClass, hsDependClassNames);
    }

    // look into super class
    Class<?> superclass = class2Check.getSuperclass();
    checkOneType(superclass, hsDependClassNames);

  }

  /**
   * Methods with a Documentation annotation that has hide set are skipped only when the flag is
   * true. Unlike getDependencyClassNames, this also checks generic return and parameter types.
   */
  public static Set<String> getMethodDependencyClassNames(Class<? extends Object> class2Check, boolean bSkipHiddenMethods
) {

    // use as a distinct set/list the HashSet
    HashSet<String> hsDependClassNames = new HashSet<String>();

    // looking into methods
    Method[] arrMethods = class2Check.getMethods();

    for (Method method : arrMethods) {

      Documentation docuAnnotation = method.getAnnotation(Documentation.class);
      if (bSkipHiddenMethods
 && docuAnnotation != null) {
        if (docuAnnotation.hide()) {
          continue;
        }
      }

      Class<?> returnType = method.getReturnType();
      checkOneType(returnType, hsDependClassNames);

      // check gen return type if object type
      Type genericReturnType = method.getGenericReturnType();
      checkOneType(genericReturnType, hsDependClassNames);

      // check parameter types if they are object types
      Class<?>[] paraTypesOfMethod = method.getParameterTypes();
      for (Class<?> paramType : paraTypesOfMethod) {

        checkOneType(paramType, hsDependClassNames);
      }

      // check gen parameter types if they are object types
      Type[] genericParameterTypes = method.getGenericParameterTypes();
      for (Type genericParamType : genericParameterTypes) {

        checkOneType(genericParamType, hsDependClassNames);

      }

    }

    return hsDependClassNames;

  }

  private static void checkOneType(Type someType, Set<String> hsDependClassNames) {
    if (someType == null) {
      return;
    }

    if (someType instanceof ParameterizedType) {

      for (Type typeArgument : ((ParameterizedType) someType).getActualTypeArguments()) {

        checkOneType(typeArgument, hsDependClassNames);
      }

      // Type arguments come first, then the raw type; both are added to the set.
      checkOneType(((ParameterizedType) someType).getRawType(), hsDependClassNames);

    }

    if (someType instanceof GenericArrayType) {

      checkOneType(((GenericArrayType) someType).getGenericComponentType(), hsDependClassNames);

    }

    // Type variables and wildcards end here without being recorded.
    if (!(someType instanceof Class<?>)) {
      return;
    }
    Class<?> someClass = (Class<?>) someType;

    // Arrays are recorded under their element type. Only one level is unwrapped, so int[][] leaves
    // int[], which the "[" check skips.
    if (someClass.getComponentType() != null) {
      someClass = someClass.getComponentType();
    }

    String strSomeClassName = someClass.getName();

    // check, if we are looking at simple types like java.* javax.* ...
    if (isBasicJavaType(strSomeClassName)) {
      // skipping these types
      return;
    }

    // use add as an equivalent to contains and add
    if (hsDependClassNames.add(strSomeClassName)) {
      getDependencyClassNames(someClass, hsDependClassNames);
    }
  }

  /**
   * Names starting with java., javax. or "[" are skipped, as are primitives and void.
   */
  private static boolean isBasicJavaType(String strCanonicalClassName) {
    // check, if we are looking at simple types like java.* javax.* ...

    if (strCanonicalClassName.startsWith("java.")) {
      return true;
    }
    if (strCanonicalClassName.startsWith("javax.")) {
      return true;
    }

    // check for all primitive types
    if (strCanonicalClassName.equals("byte")) {
      return true;
    }
    if (strCanonicalClassName.equals("short")) {
      return true;
    }
    if (strCanonicalClassName.equals("int")) {
      return true;
    }
    if (strCanonicalClassName.equals("long")) {
      return true;
    }
    if (strCanonicalClassName.equals("float")) {
      return true;
    }
    if (strCanonicalClassName.equals("double")) {
      return true;
    }
    if (strCanonicalClassName.equals("boolean")) {
      return true;
    }
    if (strCanonicalClassName.equals("char")) {
      return true;
    }
    if (strCanonicalClassName.equals("void")) {
      return true;
    }
    if (strCanonicalClassName.startsWith("[")) {
      return true;
    }

    return false;
  }
}
