/*
 * Holds the SMTP host, port, SSL flag and optional login as immutable values read through getters,
 * plus placeholder constants for the server and the sender.
 */
package unnamed;

/**
 * Where and how to reach the SMTP server. A null username or password means no login.
 */
public class EmailServerConfiguration {
	/** Placeholder server that SocketEmailer rejects until a real one is configured. */
	public static final String DEFAULT_SERVER = "mail.example.com";
	/** Placeholder sender that SocketEmailer rejects until a real one is given. */
	public static final String DEFAULT_SENDER = "sender@example.com";

	private final String server;
	private final int port;
	private final boolean secure;
	private final String username;
	private final String password;

	/**
	 * Stores the arguments without checking them; a null username or password stays null.
	 */
	public EmailServerConfiguration(String server, int port, boolean secure, String username, String password) {
		this.server = server;
		this.port = port;
		this.secure = secure;
		this.username = username;
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	/** True for SSL from the start of the connection. */
	public boolean isSecure() {
		return secure;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// Gives only the host and port, such as "mail.example.com:25", so the username and
		// password stay out of any text built from it.
		return server + ":" + port;
	}
}
