/*
 * Starts the example servlet in an embedded container. main uses Jetty on port 8080, and a Tomcat
 * variant is kept as a second method. Jetty is told to parse the servlet's class annotations, so
 * its @WebServlet URL pattern and init parameters are registered. Tomcat is given the servlet
 * instance and a mapping by hand.
 */
package de.dfki.delight.example;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.annotations.AnnotationDecorator;
import org.eclipse.jetty.annotations.AnnotationParser;
import org.eclipse.jetty.annotations.ClassNameResolver;
import org.eclipse.jetty.annotations.WebFilterAnnotationHandler;
import org.eclipse.jetty.annotations.WebListenerAnnotationHandler;
import org.eclipse.jetty.annotations.WebServletAnnotationHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class ExampleForEmbeddedServer {

	public static void main(String[] args) throws Exception {
		
		new ExampleForEmbeddedServer().startJettyServer(8080);

		
	}

	@SuppressWarnings("unused")
	public void startTomcatServer(final int iPort) throws Exception {
        System.out.println("TOMCAT (without servlet 3.0 annotations): http://localhost:8081/app/example");
        
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(iPort);
        File base = new File(System.getProperty("java.io.tmpdir"));
        // The temp directory serves as the context's base. A context added this way does not scan
        // annotations, so the servlet's @WebServlet settings are not applied.
        Context rootCtx = tomcat.addContext("/app", base.getAbsolutePath());
        // Lets requests parse multipart bodies even though this context does not read the
        // servlet's @MultipartConfig.
        rootCtx.setAllowCasualMultipartParsing(true);
        
        Tomcat.addServlet(rootCtx, "exampleServlet", new ExampleDispatcherServlet());
        rootCtx.addServletMapping("/example/*", "exampleServlet");

        tomcat.start();
        // await blocks the caller until the server is shut down.
        tomcat.getServer().await();
    }

	public void startJettyServer(final int iPort)	throws Exception 
	{
		System.out.println("JETTY: http://localhost:8080/delight");

		Server server = new Server(iPort);
		 WebAppContext contextHandler = new WebAppContext();
	        contextHandler.setContextPath( "/delight" );
	        // directory to look for resources
	        contextHandler.setResourceBase(".");
	        server.setHandler( contextHandler );
	        
	        // decorate servlet instance for injection of statically defined servlets
	        // BEGIN BLOCK
	        Set<AnnotationParser.Handler> handlers = new HashSet<AnnotationParser.Handler>();
	        handlers.add( new WebServletAnnotationHandler( contextHandler ) );
	        handlers.add( new WebFilterAnnotationHandler( contextHandler ) );
	        handlers.add( new WebListenerAnnotationHandler( contextHandler ) );
	        AnnotationParser annotationParser = new AnnotationParser();
	        // Only ExampleDispatcherServlet is parsed, and the resolver returns false for both
	        // checks, so no class is excluded or overridden.
	        annotationParser.parse( handlers, ExampleDispatcherServlet.class.getName() , new ClassNameResolver (){
				@Override
				public boolean shouldOverride(String classname) {
					return false;
				}
				@Override
				public boolean isExcluded(String classname) {
					return false;
				}
	        });
	        // Makes the context apply annotation-driven injection and lifecycle callbacks to the
	        // instances it creates.
	        contextHandler.addDecorator( new AnnotationDecorator(contextHandler) );
	        // END BLOCK
	        
	        // start new jetty server
	        server.start();
	}
	
}
