package wc.utils.event;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.EventLog;
import unnamed.Profiler;

/**
 * Singleton class that manages the Event thread. This class allows code
 * to register and unregister Event handlers and then add events to the
 * event queue for them to be processed in the event thread.
 *
 * All exceptions thrown inside the thread are captured and logged,
 * and the thread continues with processing other events.
 */
public final class WCEventThread implements Runnable {

	/** Event Queue. Events added and read from the same queue. */
	private final BlockingQueue<WCEvent> eventQueue;

	/** Event Handlers. */
	private final List<WCEventHandler> eventHandlers;

	/** Singleton instance. */
	private static final WCEventThread INSTANCE = new WCEventThread();

	/** Current Class Name, used for logging purpose. */
	private static final String CURRENT_CLASS_NAME = WCEventThread.class.getSimpleName();

	/** Maximum size of the event queue. */
	private static final int QUEUE_SIZE = 100;

	/** Flags to exit thread. */
	private volatile boolean cancelled = false;

	/** Thread Instance. */
	private Thread myThread = null;

	/** Constructor. */
	private WCEventThread() {
		/**
		 * Initialize the Blocking Queue with Max queue size of QUEUE_SIZE.
		 */
		this.eventQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);

		/*
		 * Initialize the event handler List w/ Considering mostly reads.
		 */
		this.eventHandlers = new CopyOnWriteArrayList<WCEventHandler>();
	}

	/**
	 * Returns the single instance of the Singleton class representing
	 * the Event Thread.
	 *
	 * @return  The Event Thread instance.
	 */
	public static WCEventThread getInstance() { return INSTANCE; }

	/** {@inheritDoc} */
	@Override
	public void run() {
		// Records the thread running the loop so shutdown can interrupt it. Until run starts,
		// shutdown has no thread to interrupt.
		myThread = Thread.currentThread();

		// The flag is checked only between events, so a handler already running is allowed to
		// finish.
		while (!cancelled) {
			try {
				// Take an event off the queue and trigger it
				// All triggers are sequential
				WCEvent event = eventQueue.take();
				triggerEvent(event);
			}  catch (Exception ex) {
				// Don't let any Exception thrown by an EventHandler stop
				// the event thread.
				EventLog.getInstance().logInfo(CURRENT_CLASS_NAME, EventLog.EventCategory.SYSTEM,
					"Encountered Exception: " + ex.getMessage() + " in run method.");

				if(Profiler.getInstance().isErrorLoggable()) {
					Profiler.getInstance().trace(CURRENT_CLASS_NAME, "run", ex);
				}
			}
		}
	}

	/**
	 * Register a Proxy Event Handler that is interested in handling any Event or its sub class
	 * of Events.
	 *
	 * @param eventHandler The eventHandler that needs to be registered to handle the events.
	 */
	public void addProxyEventHandler(WCEventHandler <? extends WCEvent> eventHandler) {
		// There is no duplicate check here; a handler added twice is invoked twice for each
		// matching event.
		eventHandlers.add(eventHandler);
	}

	/**
	 * Add the proxy event handler to the handlers list, only if neither the same
	 * instance nor an equal handler is registered yet.
	 *
	 * @param eventHandler The eventHandler that needs to be registered.
	 */
	public synchronized void addProxyEventHandlerOnce(WCEventHandler <? extends WCEvent> eventHandler) {
		// The iterator walks a snapshot of the copy-on-write list. Identity is tested first, then
		// equals.
		Iterator<WCEventHandler> it = eventHandlers.iterator();
		while (it.hasNext()) {
			WCEventHandler handler = it.next();
			if (handler == eventHandler || handler.equals(eventHandler)) {
				return;// Its already there in the handlers list.
			}
		}

		// This is a new eventHandler. Register it.
		addProxyEventHandler(eventHandler);
	}

	/**
	 * Remove an already added Proxy Event Handler instance from the handlers list.
	 *
	 * @param eventHandler The eventHandler that needs to be unregistered.
	 *
	 * @return This method returns true when the remove is successful.
	 */
	public boolean removeProxyEventHandler(WCEventHandler <? extends WCEvent> eventHandler) {
		// Removes only the first equal entry and returns false when none is registered.
		return eventHandlers.remove(eventHandler);
	}

	/**
	 * Remove already registered event handlers for a give eventClass. This will search through the
	 * handlers list to find the matching ones for the given EventClass and remove them.
	 *
	 * @param eventClass The Event's class for which all the handlers need to be removed.
	 *
	 * @return true if any matching handler was removed.
	 */
	public boolean removeProxyEventHandler(Class <? extends WCEvent> eventClass) {
		// The copy-on-write list's iterator cannot remove, so removeIf is used. Only handlers of
		// exactly this class go; those of its superclasses stay.
		return eventHandlers.removeIf(handler -> handler.getEventClass().equals(eventClass));
	}

	/**
	 * Queue an event to Event thread for registered WCEventHandlers to process.
	 *
	 * @param event The event which needs to be processed by Event thread.
	 *
	 * Returns true if the event is queued. False, otherwise.
	 */
	public boolean queueEvent(WCEvent event) {

		// put blocks once QUEUE_SIZE (100) events are waiting. If the caller is interrupted while
		// blocked, the event is dropped and false is returned.
		try {
			/*
			 * If the event is null, return true (successful) without queueing.
			 */
			if(event == null) return true;

			/**
			 * put event on the blocking queue. This will wait on the queue if no space available to add the event.
			 */
			eventQueue.put(event);

		} catch (Exception ex) {
			EventLog.getInstance().logInfo(CURRENT_CLASS_NAME, EventLog.EventCategory.SYSTEM,
				"Encountered Exception: " + ex.getMessage() +
				" when queuing event: " + event + ".");

			if(Profiler.getInstance().isErrorLoggable()) {
				Profiler.getInstance().trace(CURRENT_CLASS_NAME, "queueEvent", ex);
			}

			return false;
		}
		return true;
	}

	/**
	 * Shutdown the Event thread that was started to process the events.
	 */
	public void shutdown() {
		// The flag is set before the interrupt so the woken thread sees it and leaves the loop.
		cancelled = true;

		// Interrupt the Thread to give it a chance to terminate.
		if(null != myThread) myThread.interrupt();
	}

	/**
	 * Given the event, trigger all the Event handlers that are registered to address the event. If no
	 * Handlers are registered at the time of the event trigger, then it logs that.
	 *
	 * @param event The event object that  was received and now being triggered.
	 *
	 */
	private void triggerEvent(WCEvent event) {


		boolean handlerFound = false;
		// Iteration uses a snapshot of the handler list, so a handler added or removed during
		// dispatch takes effect from the next event. Matching uses getInterestedEventClass, so a
		// handler sees the events of that class and of its subclasses.
		Class eventClass = event.getClass();

		// Trigger all the handlers that match the event received. Note,
		// more than one handler can be registered for the one event.
		for (WCEventHandler eventHandler : eventHandlers) {

			// If the registered event handler is interested in this event,
			// trigger it. Note that for simple event handlers the interestedEventClass
			// will be the same as the eventClass. But, for specialized event handlers,
			// its a superClass of eventClass.
			if(eventHandler.getInterestedEventClass().isAssignableFrom(eventClass)) {
				// Set before the call, so a handler that throws still counts as having taken the
				// event.
				handlerFound = true;
				// Each call catches its own exceptions, so one failing handler does not stop the
				// others from receiving the event.
				invokeHandleEvent(eventHandler, event);
			}
		}

		// No handler took the event.
		if(!handlerFound && Profiler.getInstance().isErrorLoggable()) {
			// An unhandled event is reported only when error logging is enabled; otherwise it is
			// dropped silently.
			Profiler.getInstance().error(CURRENT_CLASS_NAME, "handleEvent",
				"Found no matching event handler for event " + event);
		}
	}

	/**
	 * The trampoline method that gets invoked to call the specific event
	 * handler's handleEvent API. It captures all the Exceptions and logs
	 * them.
	 */
	private <T extends WCEvent> void invokeHandleEvent(WCEventHandler<T> eventHandler, T event) {
		try {
			// Only Exception is caught. An Error passes through here and through run, and ends the
			// event loop.
			eventHandler.handleEvent(event);
		} catch (Exception ex) {
			EventLog.getInstance().logInfo(CURRENT_CLASS_NAME, EventLog.EventCategory.SYSTEM,
				"Exception encountered: " + ex.getMessage() + " " +
				"when invoking event: " + event + ".");

			if (Profiler.getInstance().isErrorLoggable()) {
				Profiler.getInstance().trace(CURRENT_CLASS_NAME, "invokeHandleEvent", ex);
			}
		}
	}
}
