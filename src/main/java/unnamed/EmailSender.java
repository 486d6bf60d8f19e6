/*
 * A single-method contract for sending a built Email, failing with EmailException.
 */
package unnamed;

/**
 * Sends an email message.
 */
public interface EmailSender {
	void send(Email message) throws EmailException;
}
