package de.dfki.delight.feature;

import de.dfki.delight.server.WritableEntity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes one entity as a server-sent event: each line of its body as a "data:" line, then an
 * empty line; the stream is flushed so the event leaves at once.
 */
public class OutboundEventWriter {

	public void writeTo(WritableEntity entity, OutputStream outputStream) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeBody(body);
		StringBuilder event = new StringBuilder();
		// The -1 limit keeps trailing empty pieces: body "a\nb\n" gives data lines "a", "b" and
		// "", and an empty body still gives one "data: " line.
		for (String line : new String(body.toByteArray(), StandardCharsets.UTF_8).split("\r?\n", -1)) {
			event.append("data: ").append(line).append('\n');
		}
		event.append('\n');
		outputStream.write(event.toString().getBytes(StandardCharsets.UTF_8));
		outputStream.flush();
	}
}
