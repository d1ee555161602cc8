/*
 * Declares a two-method string API under an explicit handler name.
 */
package de.dfki.delight.example;

import de.dfki.delight.annotation.HandlerName;

@HandlerName("api_with_handlername")
public interface ApiWithHandlerName {
	String sendGreetings();

	String getHandlerName();
}
