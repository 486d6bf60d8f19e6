/*
 * Checked exception for a failed send, carrying a message and, optionally, its cause.
 */
package unnamed;

/**
 * A message could not be sent.
 */
public class EmailException extends Exception {

	public EmailException(String message) {
		super(message);
	}

	public EmailException(String message, Throwable cause) {
		super(message, cause);
	}
}
