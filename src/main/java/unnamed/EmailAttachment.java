/*
 * Pairs the path of a file to attach with the name the message shows for it; both are fixed at
 * construction.
 */
package unnamed;

/**
 * A file to attach to an email.
 */
public class EmailAttachment {
	private final String actualFilename;
	private final String displayFilename;

	/**
	 * @param actualFilename  the path of the file
	 * @param displayFilename the name shown in the message, or null for the file's own name
	 */
	public EmailAttachment(String actualFilename, String displayFilename) {
		this.actualFilename = actualFilename;
		this.displayFilename = displayFilename;
	}

	public String getActualFilename() {
		return actualFilename;
	}

	public String getDisplayFilename() {
		return displayFilename;
	}

	@Override
	public String toString() {
		// Gives only the path, not the display name.
		return actualFilename;
	}
}
