/*
 * Compiles Java source held in strings with the JDK's compiler and loads the result without
 * writing files. compile wraps each source as a file object and uses a file manager that sends
 * every compiler output into the shared classBytes map. The class loader defines classes from that
 * map when its parent cannot supply them. compile must run before a compiled class is asked for.
 */
package de.dfki.delight.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Compiles Java source held in memory with the system compiler; the class files are kept in
 * memory and served by {@link #getClassLoader()}.
 */
public class CharSequenceCompiler<T> {

	private final JavaCompiler compiler;
	private final List<String> options;
	/**
	 * Class bytes keyed by binary name, e.g. a.B, or a.B$C for a nested class; compile writes them
	 * and the loader reads them.
	 */
	private final Map<String, ByteArrayOutputStream> classBytes = new HashMap<>();
	private final ClassLoader classLoader;

	public CharSequenceCompiler(ClassLoader parent, Iterable<String> options) {
		this.compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler gives null on a runtime without javac.
		if (compiler == null) {
			throw new IllegalStateException("No Java compiler available; run on a JDK");
		}
		this.options = new ArrayList<>();
		// The options are copied, so later changes to the caller's iterable do not reach compiles.
		options.forEach(this.options::add);
		// Parent-first delegation means findClass runs only for names the parent cannot load, so a
		// name the parent already has is never taken from the compiled bytes.
		this.classLoader = new ClassLoader(parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classBytes.get(name);
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				// Turns a resource path such as a/B.class into the key a.B, so compiled classes
				// can also be read as resources.
				String className = name.replaceAll("\\.class$", "").replace('/', '.');
				ByteArrayOutputStream bytes = classBytes.get(className);
				return bytes != null ? new ByteArrayInputStream(bytes.toByteArray()) : super.getResourceAsStream(name);
			}
		};
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Compiles the sources, keyed by their qualified class names.
	 *
	 * @param diagnostics collects the compiler messages; may be null
	 * @throws Exception when the sources do not compile
	 */
	public void compile(Map<String, CharSequence> classes, DiagnosticCollector<JavaFileObject> diagnostics) throws Exception {
		// A collector is always needed, because its diagnostics form the exception message on
		// failure.
		DiagnosticCollector<JavaFileObject> collector = diagnostics != null ? diagnostics : new DiagnosticCollector<>();
		List<JavaFileObject> sources = new ArrayList<>();
		for (Map.Entry<String, CharSequence> e : classes.entrySet()) {
			// The URI mirrors the package path and ends in .java, as javac expects a public class
			// to sit in a file of its name.
			URI uri = URI.create("string:///" + e.getKey().replace('.', '/') + JavaFileObject.Kind.SOURCE.extension);
			sources.add(new SimpleJavaFileObject(uri, JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return e.getValue();
				}
			});
		}
		JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
				compiler.getStandardFileManager(collector, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
					FileObject sibling) {
				// Every output goes to memory, whatever its location. The stream enters the map
				// when opened, and its bytes are complete once the compiler closes it.
				URI uri = URI.create("bytes:///" + className.replace('.', '/') + kind.extension);
				return new SimpleJavaFileObject(uri, kind) {
					@Override
					public OutputStream openOutputStream() {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						classBytes.put(className, bytes);
						return bytes;
					}
				};
			}

			@Override
			public ClassLoader getClassLoader(Location location) {
				// Code the compiler loads from its class output, such as annotation processors, is
				// served by the same in-memory loader.
				return location == StandardLocation.CLASS_OUTPUT ? classLoader : super.getClassLoader(location);
			}
		};
		// A null writer sends extra compiler output to System.err, and null class names means no
		// classes are handed to annotation processing.
		if (!compiler.getTask(null, fileManager, collector, options, null, sources).call()) {
			throw new Exception("Compilation failed: " + collector.getDiagnostics());
		}
	}
}
