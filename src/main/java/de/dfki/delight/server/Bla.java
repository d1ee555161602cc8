/*
 * Declares a single operation that maps one string to another.
 */
package de.dfki.delight.server;

public interface Bla {

	String do_bla(String msg);
}
