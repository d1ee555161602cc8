package de.dfki.delight.example;

/**
 * A handler that implements no interface: it is registered only when configuration problems are
 * ignored, and no Java client can be made for it.
 */
public class HandlerWithoutInterface {

	/**
	 * A null name is concatenated as the text "null".
	 */
	public String hello(String name) {
		return "Hello " + name + ", from the server only";
	}
}
