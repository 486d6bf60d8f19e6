/*
 * Drives the single shared WCEventThread on a thread of its own and checks which handlers receive
 * which events. Every Recorder appends "name<EventClass" to the static seen queue. dispatch()
 * queues the events followed by a DoneEvent, then collects entries until the DoneEvent marker
 * appears, relying on the thread handling queued events in order. The DoneEvent handler is added
 * once for the whole class and removeHandlers clears the rest after each test.
 * shutdownEndsTheThread is ordered last because it stops the instance all other tests use.
 */
package wc.utils.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.EventLog;

/** WCEventThread is one instance for the whole run, so the shutdown test comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WCEventThreadTest {

	static class BaseEvent extends WCEvent {
	}

	static class SubEvent extends BaseEvent {
	}

	static class OtherEvent extends WCEvent {
	}

	static class DoneEvent extends WCEvent {
	}

	/**
	 * A blocking queue, because the event thread writes to it while the test thread polls.
	 */
	private static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
	private static final WCEventThread events = WCEventThread.getInstance();
	private static Thread thread;

	/**
	 * Listens for one event class and records each event it is handed; names beginning with
	 * "failing" throw after recording.
	 */
	static class Recorder implements WCEventHandler<WCEvent> {
		private final String name;
		private final Class<? extends WCEvent> type;

		Recorder(String name, Class<? extends WCEvent> type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public void handleEvent(WCEvent event) {
			seen.add(name + "<" + event.getClass().getSimpleName());
			if (name.startsWith("failing")) {
				throw new IllegalStateException(name);
			}
		}

		@Override
		public Class<? extends WCEvent> getEventClass() {
			return type;
		}

		@Override
		public Class<? extends WCEvent> getInterestedEventClass() {
			return type;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash go by name alone, so two Recorders with the same name count as one
			// handler for addProxyEventHandlerOnce.
			return obj instanceof Recorder && ((Recorder) obj).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	@BeforeAll
	static void startThread() {
		EventLog.getInstance().setLogFilePath("target/eventthread-test.htm");
		// The marker handler is added once here and never removed, since removeHandlers names only
		// the other event classes.
		events.addProxyEventHandler(new Recorder("done", DoneEvent.class));
		thread = new Thread(events);
		thread.start();
	}

	/** Removes every handler of these tests, even after a failed one; the DoneEvent handler stays. */
	@AfterEach
	void removeHandlers() {
		// Runs even after a failed assertion, so a handler left by one test cannot add entries to
		// the next test's list.
		events.removeProxyEventHandler(BaseEvent.class);
		events.removeProxyEventHandler(SubEvent.class);
		events.removeProxyEventHandler(OtherEvent.class);
	}

	private static Recorder register(String name, Class<? extends WCEvent> type) {
		Recorder recorder = new Recorder(name, type);
		events.addProxyEventHandler(recorder);
		return recorder;
	}

	/** Queues the events, then waits until the thread has handled them all. */
	private static List<String> dispatch(WCEvent... queued) throws InterruptedException {
		for (WCEvent event : queued) {
			assertTrue(events.queueEvent(event));
		}
		events.queueEvent(new DoneEvent());
		List<String> got = new ArrayList<>();
		// Each poll waits up to five seconds; a timeout yields null, which fails assertNotNull
		// instead of looping forever. The marker entry itself is not returned.
		for (String s = seen.poll(5, TimeUnit.SECONDS); !"done<DoneEvent".equals(s); s = seen.poll(5, TimeUnit.SECONDS)) {
			assertNotNull(s);
			got.add(s);
		}
		return got;
	}

	@Test
	void handsEachEventToEveryInterestedHandler() throws Exception {
		Recorder a = register("a", BaseEvent.class);
		Recorder b = register("b", BaseEvent.class);
		Recorder other = register("other", OtherEvent.class);

		// Handlers for one class are called in registration order, a before b.
		assertEquals(List.of("a<BaseEvent", "b<BaseEvent", "other<OtherEvent"),
				dispatch(new BaseEvent(), new OtherEvent()));

		events.removeProxyEventHandler(a);
		events.removeProxyEventHandler(b);
		events.removeProxyEventHandler(other);
		// With the handlers removed, neither event reaches anyone and only the marker comes back.
		assertEquals(List.of(), dispatch(new BaseEvent(), new OtherEvent()));
	}

	@Test
	void baseClassHandlerGetsSubclassEvents() throws Exception {
		register("base", BaseEvent.class);
		register("sub", SubEvent.class);

		// The BaseEvent handler also gets SubEvent, but the SubEvent handler does not get
		// BaseEvent.
		assertEquals(List.of("base<SubEvent", "sub<SubEvent", "base<BaseEvent"), dispatch(new SubEvent(), new BaseEvent()));
	}

	@Test
	void addOnceSkipsAnEqualHandler() throws Exception {
		// The second Recorder equals the first by name, so it is not added and the event is seen
		// once.
		events.addProxyEventHandlerOnce(new Recorder("once", BaseEvent.class));
		events.addProxyEventHandlerOnce(new Recorder("once", BaseEvent.class));

		assertEquals(List.of("once<BaseEvent"), dispatch(new BaseEvent()));
	}

	@Test
	void failingHandlerStopsNeitherTheNextNorTheThread() throws Exception {
		register("failing", BaseEvent.class);
		register("next", BaseEvent.class);

		// The exception from the failing handler stops neither the next handler for that event nor
		// the handling of the following event.
		assertEquals(List.of("failing<BaseEvent", "next<BaseEvent", "failing<SubEvent", "next<SubEvent"),
				dispatch(new BaseEvent(), new SubEvent()));
	}

	@Test
	void removesByInstanceAndByClass() throws Exception {
		register("base", BaseEvent.class);
		register("sub", SubEvent.class);
		Recorder other = register("other", OtherEvent.class);

		// Removal returns true only when a handler was actually removed. Removing by class drops
		// "sub", so only "base" sees SubEvent and nobody sees OtherEvent.
		assertTrue(events.removeProxyEventHandler(other));
		assertFalse(events.removeProxyEventHandler(other));
		assertTrue(events.removeProxyEventHandler(SubEvent.class));
		assertFalse(events.removeProxyEventHandler(SubEvent.class));

		assertEquals(List.of("base<SubEvent"), dispatch(new SubEvent(), new OtherEvent()));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void shutdownEndsTheThread() throws Exception {
		events.shutdown();
		// Waits at most five seconds for the run loop to end.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
