package wc.utils.event;

/**
 * Base type of every event queued on the WCEventThread.
 */
public class WCEvent {
}
