/*
 * Implements the server-sent-event interface, where each method returns a lambda that pushes
 * events into the stream it is handed. Nothing is sent when the method is called; events go out
 * only when that lambda runs.
 */
package de.dfki.delight.example;

import de.dfki.delight.feature.EventStream;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SseHandler implements SseInterface {

	@Override
	public EventStream<TestPojo> status(String data) {
		// Created once per call, so all events from one stream share the same generator.
		Random rnd = new Random();
		return (stream) -> {

			// Sends at most 101 events, with i running from 0 to 100, and stops sooner once the
			// client closes the stream.
			for (int i = 0; i <= 100 && !stream.isClosed(); i++) {
				long sleep =  Math.abs(rnd.nextLong()) % 15000L;
				TestPojo event = new TestPojo(i, data+" is "+i+"% done. sleeping "+sleep);
				try {
					stream.pushEvent(event);
					System.out.println("Sleeping " + sleep + " ms");
					Thread.sleep(sleep);
				} catch (InterruptedException ie) {
					break;
				} catch (Throwable e){
					e.printStackTrace();
					break;
				}
			}
		};
	}

	@Override
	public EventStream<STATE> enum_status() {
		return (stream) -> {
			Random rand = new Random();
			// The first event is always A, and each later state is drawn at random, so repeats are
			// possible.
			STATE state = STATE.A;
			while(!stream.isClosed()){
				stream.pushEvent(state);
				int i = rand.nextInt(STATE.values().length);
				state = STATE.values()[i];
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						break;
					}
			}
			
		};
	}

	@Override
	public EventStream<List<String>> generics() {
		return (stream) -> {
			// Pushes a single list and returns, so this stream carries one event.
			stream.pushEvent(Arrays.asList("a","b","c"));
		};
	}

	@Override
	public EventStream<List<String[]>> genericsOfArray() {
		return (stream) -> {
			stream.pushEvent(Arrays.asList(new String[] { "a", "b" }, new String[] { "c" }));
		};
	}

	@Override
	public EventStream<String[]> arrays() {
		return (stream) -> {
			stream.pushEvent(new String[] { "a", "b", "c" });
		};
	}

}
