package de.dfki.delight;

/**
 * Checked exception for configuration, registration and call failures in Delight.
 */
public class DelightException extends Exception {
	/**
	 * Needed because Throwable is Serializable; fixed at 1.
	 */
	private static final long serialVersionUID = 1L;

	public DelightException(String message) {
		super(message);
	}

	public DelightException(String message, Throwable cause) {
		super(message, cause);
	}
}
