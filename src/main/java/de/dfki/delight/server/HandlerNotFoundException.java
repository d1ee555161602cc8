package de.dfki.delight.server;

import de.dfki.delight.DelightException;

/**
 * Thrown when a call names a handler that is not registered; answered with 404.
 */
public class HandlerNotFoundException extends DelightException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes the 404 error text sent to the client.
	 */
	public HandlerNotFoundException(String message) {
		super(message);
	}
}
