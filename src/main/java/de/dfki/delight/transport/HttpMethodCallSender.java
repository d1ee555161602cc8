/*
 * Client side of a remote call. The URL is built from the endpoint and handler name held in the
 * annotated fields, then form or multipart encoding is chosen and the body written. The response
 * becomes a ParameterValue, or a DelightException on error. Each call opens its own connection, so
 * nothing is kept between calls.
 */
package de.dfki.delight.transport;

import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.EndPointUrl;
import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.common.ParameterValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Sends method calls as HTTP POST requests to {@code <url>/<handler>/<method>}: parameters as form
 * fields, or as multipart parts when one of them is a stream. An octet-stream answer is handed
 * back as a stream, any other as text; an error status raises the server's error text.
 */
public class HttpMethodCallSender implements MethodCallSender {

	/**
	 * Base address of the server; a trailing slash is optional.
	 */
	@EndPointUrl
	protected String url;

	@HandlerName
	protected String handlerName;

	@Override
	public String getHandlerName() {
		return handlerName;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public ParameterValue sendMethodCall(String methodName, List<ParameterValue> args) throws Throwable {
		String base = getUrl().endsWith("/") ? getUrl() : getUrl() + "/";
		HttpURLConnection connection = (HttpURLConnection) new URL(base + getHandlerName() + "/" + methodName).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		// One stream among the arguments switches the whole request to multipart.
		boolean multipart = args.stream().anyMatch(a -> a.getValue() instanceof InputStream);
		// A random boundary keeps the delimiter from appearing inside part content.
		String boundary = "----delight" + UUID.randomUUID();
		connection.setRequestProperty("Content-Type",
				multipart ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded; charset=UTF-8");
		if (multipart) {
			// Chunked mode sends the body as it is written instead of buffering it all to compute
			// a Content-Length, so large streams need not fit in memory.
			connection.setChunkedStreamingMode(64 * 1024);
		}
		// The body must be written and closed before getResponseCode sends the request and waits
		// for the answer.
		try (OutputStream os = connection.getOutputStream()) {
			if (multipart) {
				writeMultipart(os, boundary, args);
			} else {
				os.write(formEncode(args).getBytes(StandardCharsets.UTF_8));
			}
		}

		int status = connection.getResponseCode();
		// For any status of 400 or above, the error body is read as text, or the status message is
		// used when there is no body. Either way it ends the exception message.
		if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
			InputStream errorStream = connection.getErrorStream();
			String errorText = errorStream == null ? connection.getResponseMessage()
					: IOUtils.toString(errorStream, StandardCharsets.UTF_8);
			throw new DelightException("Call of " + getHandlerName() + "/" + methodName + " failed with HTTP " + status
					+ ": " + errorText);
		}
		String contentType = connection.getContentType();
		// Binary answers are returned unread, so the receiver of the ParameterValue owns the open
		// stream.
		if (contentType != null && contentType.startsWith("application/octet-stream")) {
			return new ParameterValue(connection.getInputStream());
		}
		// Any other answer is read fully as UTF-8 text and its stream closed.
		try (InputStream is = connection.getInputStream()) {
			return new ParameterValue(IOUtils.toString(is, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Null values are left out: the server fills them, such as injected requests.
	 */
	private static String formEncode(List<ParameterValue> args) throws Exception {
		StringBuilder body = new StringBuilder();
		for (ParameterValue arg : args) {
			if (arg.getValue() == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			// Names and values are URL-encoded as UTF-8, so name "a b" with value "x&y" gives
			// a+b=x%26y. The ampersand goes only between pairs actually written.
			body.append(URLEncoder.encode(arg.getParameterName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(arg.getValue().toString(), "UTF-8"));
		}
		return body.toString();
	}

	private static void writeMultipart(OutputStream os, String boundary, List<ParameterValue> args) throws Exception {
		for (ParameterValue arg : args) {
			if (arg.getValue() == null) {
				continue;
			}
			boolean isStream = arg.getValue() instanceof InputStream;
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// A stream part carries the parameter name as its file name and is typed as
			// octet-stream. Other parts are the value's toString as UTF-8 text.
			header.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + arg.getParameterName() + "\""
					+ (isStream ? "; filename=\"" + arg.getParameterName() + "\"\r\nContent-Type: application/octet-stream"
							: "\r\nContent-Type: text/plain; charset=UTF-8")
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			header.writeTo(os);
			if (isStream) {
				IOUtils.copy(arg.getValueAsStream(), os);
			} else {
				os.write(arg.getValue().toString().getBytes(StandardCharsets.UTF_8));
			}
			// Each part ends with CRLF before the next boundary line. The closing boundary after
			// the loop has two trailing dashes.
			os.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}
}
