/*
 * Checks that server-sent events from the example service reach the Java client in four ways: as
 * typed values pulled from an EventStream, as nothing once a stream is closed, as items of an
 * RxJava observable, and as pushes from an RxJava observer into an EventStream.
 */
package de.dfki.delight.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.example.ExampleService;
import de.dfki.delight.example.SseInterface;
import de.dfki.delight.example.TestPojo;
import de.dfki.delight.rxjava.EventObservable;
import de.dfki.delight.rxjava.EventObserver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observables.ConnectableObservable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server-sent events from the example service's "sse" handler, received by the Java client.
 */
public class SseFeatureTest {

	/**
	 * Client proxy shared by every test; it is built once, so all tests use the same connection
	 * settings.
	 */
	private static SseInterface sse;

	@BeforeClass
	public static void connect() throws Exception {
		// usePresentFeatures(true) loads the features found on the classpath instead of a fixed
		// list.
		sse = new Delight(DelightConfigFinder.getDefaultConfigBuilder().usePresentFeatures(true).build())
				.connectingTo(ExampleService.url()).usingApi(SseInterface.class);
	}

	@Test
	public void typedEventsArrive() throws Exception {
		// Try-with-resources closes each stream once its first event is checked; pullEvent waits
		// up to the timeout and returns an optional-like value.
		try (EventStream<TestPojo> status = sse.status("job")) {
			TestPojo first = status.pullEvent(20, TimeUnit.SECONDS).get();
			assertEquals(0, first.getNumber());
			// Only the start is compared because the text goes on after the percentage.
			assertTrue(first.getString().startsWith("job is 0% done"));
		}
		try (EventStream<List<String>> generics = sse.generics()) {
			assertEquals(Arrays.asList("a", "b", "c"), generics.pullEvent(20, TimeUnit.SECONDS).get());
		}
		try (EventStream<String[]> arrays = sse.arrays()) {
			assertArrayEquals(new String[] { "a", "b", "c" }, arrays.pullEvent(20, TimeUnit.SECONDS).get());
		}
	}

	@Test
	public void closedStreamsStopDelivering() throws Exception {
		EventStream<SseInterface.STATE> states = sse.enum_status();
		assertEquals(SseInterface.STATE.A, states.pullEvent(20, TimeUnit.SECONDS).get());
		// The stream is closed after one event, so the next pull waits its full five seconds and
		// must come back empty.
		states.close();
		// the handler pushes a state every two seconds while the connection is open
		assertFalse(states.pullEvent(5, TimeUnit.SECONDS).isPresent());
	}

	@Test
	public void observableEmitsTheEvents() throws Exception {
		List<SseInterface.STATE> received = new CopyOnWriteArrayList<>();
		// A ConnectableObservable sends nothing until connect(), so subscribing first means the
		// first state, A, is not lost.
		ConnectableObservable<SseInterface.STATE> observable = EventObservable.createFrom(sse.enum_status());
		observable.subscribe(received::add);
		Disposable connection = observable.connect();
		// Events come in on another thread, so the list is copy-on-write and the test polls every
		// 100 ms for up to 20 s until two states have arrived.
		long deadline = System.currentTimeMillis() + 20000;
		while (received.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// The connection is disposed whether or not the deadline ran out; a timeout shows up as
		// the size assertion failing.
		connection.dispose();
		assertTrue(received.size() >= 2);
		assertEquals(SseInterface.STATE.A, received.get(0));
	}

	@Test
	public void observerPushesIntoAnEventStream() {
		List<String> pushed = new CopyOnWriteArrayList<>();
		// Minimal EventStream that only records what is pushed into it; generatorFn does nothing
		// here.
		EventStream<String> stream = new EventStream<String>() {
			@Override
			public void generatorFn(EventStream<String> generatorFn) {
			}

			@Override
			public void pushEvent(String event) {
				pushed.add(event);
			}
		};
		// Observable.just emits on the subscribing thread, so both items are in the list by the
		// time subscribe returns.
		Observable.just("a", "b").subscribe(EventObserver.createFrom(stream));
		assertEquals(Arrays.asList("a", "b"), pushed);
	}
}
