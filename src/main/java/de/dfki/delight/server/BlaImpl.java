/*
 * Prints the message with this instance, then returns it prefixed "bla: ".
 */
package de.dfki.delight.server;

public class BlaImpl 
implements Bla {

	@Override
	public String do_bla(String msg) {
		System.out.println(this + ": "+msg);
        return "bla: " + msg;
	}
	
}
