/*
 * Calls the example handler over HTTP. It builds a proxy for the "myHandler" API at the /delight
 * endpoint, bounces a string, and then bounces a file's stream, writing the returned stream to a
 * second file.
 */
package de.dfki.delight.example;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ExampleClient {

	public static void main(final String[] args) throws Exception {
	
		final Delight delight = new Delight(DelightConfigFinder.getDefaultConfig());
		
		final ExampleHandlerInterface client = delight.connectingTo("http://localhost:8080/delight").usingApi("myHandler", ExampleHandlerInterface.class);
		
	    // Prints huuhuu, the argument sent back unchanged.
	    String bounced = client.bounceString("huuhuu");
	    System.out.println(bounced);

	    // transmit inputstream
	    try (FileInputStream inputStream = new FileInputStream("/home/exampleuser/muell/Example-Author___Suedpfalz-Klettern_im_Buntsandstein.pdf");
	    		// The returned stream is copied to a local file; all three streams are closed after.
	    		InputStream bounceInputStream = client.bounceInputStream(inputStream);
	    		FileOutputStream outputStream = new FileOutputStream("/home/exampleuser/muell/bounced.pdf")) {
	    	// IOUtils.copy reads the returned stream to its end and writes every byte to the
	    	// output file.
	    	IOUtils.copy(bounceInputStream, outputStream);
	    }
	    System.out.println("done");
	    
	}

}
