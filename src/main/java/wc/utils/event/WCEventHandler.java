package wc.utils.event;

public interface WCEventHandler <T extends WCEvent> {
	/**
	 * API that must be implemented by specific Event Handler for a specific event.
	 * The method gets invoked as part of Event Thread, hence it is expected
	 * to throw an appropriate exception, in case of any failure.
	 *
	 * @param event The event that needs to be handled.
	 */
	void handleEvent(T event);

	/**
	 * Returns the event class associated with the handler. This needs to
	 * be overridden by the specific Event Handler to return Event class.
	 *
	 */
	Class <? extends WCEvent> getEventClass();

	/**
	 * Returns the event class associated with the handler. Usually this is
	 * same as getEventClass(). But, some specialized Handlers can listen to
	 * a super class of what they publish.
	 *
	 */
	Class <? extends WCEvent> getInterestedEventClass();

	/**
	 * Redeclared so implementations define equality; WCEventThread uses it to skip duplicate
	 * registrations and to find the handler to remove.
	 */
	@Override
	boolean equals(Object obj);
}
