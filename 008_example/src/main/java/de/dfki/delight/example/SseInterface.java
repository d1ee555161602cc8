/*
 * Declares three server-sent-event streams under the handler name "sse", typed by TestPojo, the
 * local STATE enum and lists of strings.
 */
package de.dfki.delight.example;

import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.feature.EventStream;
import de.dfki.delight.feature.SSE;

import java.util.List;

@HandlerName("sse")
public interface SseInterface {

	enum STATE {
		A, B, C, D, E
	}


	@SSE(autoReconnect = 20)
	EventStream<TestPojo> status(String message);

	@SSE
	EventStream<STATE> enum_status();
	
	@SSE
	EventStream<List<String>> generics();
}
