package de.dfki.delight.server.doc;

/**
 * Formats used to send documentation to clients.
 */
public enum DocFormat {
	TEXT("text/plain; charset=UTF8"),
	HTML("text/html; charset=UTF8");

	private String mimeType;

	/**
	 * The MIME string is sent as given, including its charset parameter.
	 */
	DocFormat(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
}
