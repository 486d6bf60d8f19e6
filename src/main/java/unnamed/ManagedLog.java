/*
 * Contract for logs that report a name and can be shut down with close.
 */
package unnamed;

public interface ManagedLog {
	String getName();
	void close();
}
