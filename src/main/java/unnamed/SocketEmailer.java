/*
 * Sends one email per send call by speaking SMTP over a socket. It connects in plain mode or over
 * TLS, then greets with HELO when credentials are missing and with EHLO otherwise. After EHLO it
 * upgrades through STARTTLS when offered and tries AUTH LOGIN, then AUTH PLAIN. It then sends the
 * envelope, MIME headers, text body and at most one attachment, raw or zipped, in base64. sendLine
 * and writeData write and flush each command; expectResponse reads the reply and throws
 * EmailException on an unexpected code. Once opened, the connection is closed whether the dialogue
 * succeeds or fails, and a "user unknown" failure sends a report back to the sender.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketEmailer implements EmailSender {
	private static final String LOG_TAG = "SocketEmailer";

	// server configuration
	private final EmailServerConfiguration config;

	/**
	 * Set by checkStartTls while expectResponse reads any reply; nothing here clears it, so once
	 * true it stays true for later sends on this instance.
	 */
	private boolean startTlsAvailable = false;

	private static final String CHARSET = "UTF-8";
	private static final String LF = "\n";
	private static final String CRLF = "\r\n";

	// constants for smtp protocol
	private static final String EHLO_COMMAND = "EHLO %s";
	/**
	 * Filled with message.getHeloDomain().
	 */
	private static final String HELO_COMMAND = "HELO %s";
	private static final String STARTTLS_COMMAND = "STARTTLS";
	private static final String DATE_HEADER = "Date: %s";
	private static final String FROM_HEADER = "From: %s";
	private static final String TO_HEADER = "To: %s";
	private static final String SUBJECT_HEADER = "Subject: %s";
	private static final String AUTH_PLAIN_COMMAND = "AUTH PLAIN";
	private static final String AUTH_LOGIN_COMMAND = "AUTH LOGIN";
	/**
	 * The angle brackets are escaped by logMessage before logging.
	 */
	private static final String MAIL_FROM_COMMAND = "MAIL FROM:<%s>";
	private static final String RCPT_TO_COMMAND = "RCPT TO:<%s>";
	private static final String DATA_COMMAND = "DATA";
	private static final String QUIT_COMMAND = "QUIT";
	/**
	 * Reply codes are matched as prefixes of the reply line, so "250-SIZE" and "250 OK" both match
	 * CODE_OK.
	 */
	private static final String CODE_CLOSING = "221";
	private static final String CODE_READY = "220";
	private static final String CODE_OK = "250";
	private static final String CODE_START_INPUT = "354";
	private static final String CODE_AUTH_CONTINUE = "334";
	private static final String CODE_AUTH_OK = "235";

	// RFC 822 style date-time
	private static final DateTimeFormatter RFC_DATE_FORMAT = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private static final String MIME_VERSION_HEADER = "MIME-Version: 1.0";
	/**
	 * The multipart boundary declared in MULTIPART_CONTENT_TYPE is "======", so a part delimiter
	 * is "--======". The leading CRLF pair puts it on its own line after a blank line.
	 */
	private static final String BOUNDARY_START = CRLF + CRLF + "--======";
	private static final String MULTIPART_CONTENT_TYPE = "Content-Type: multipart/mixed; boundary=\"======\"";
	private static final String TEXT_CONTENT_TYPE = "Content-Type:text/plain;charset=utf-8";
	private static final String OCTET_CONTENT_TYPE = "Content-Type:application/octet-stream";
	private static final String HTML_CONTENT_TYPE = "Content-Type:text/html";
	private static final String GIF_CONTENT_TYPE = "Content-Type:image/gif";
	private static final String JPEG_CONTENT_TYPE = "Content-Type:image/jpeg";
	private static final String ZIP_CONTENT_TYPE = "Content-Type:application/zip";

	/**
	 * This ends in CRLF and sendLine adds another, which gives the blank line that separates the
	 * part headers from the base64 data.
	 */
	private static final String BASE64_TRANSFER_HEADER = "Content-Transfer-Encoding: base64" + CRLF;
	/**
	 * Starts with BOUNDARY_START, so each attachment opens a new MIME part.
	 */
	private static final String ATTACHMENT_HEADER = BOUNDARY_START + "\r\nContent-Disposition: attachment;filename=\"%s\"";
	/**
	 * Closing delimiter "--======--" followed by a lone "."; the CRLF that sendLine appends
	 * completes the CRLF.CRLF that ends the DATA phase.
	 */
	private static final String MESSAGE_END = CRLF + "--======--" + CRLF + ".";

	/**
	 * Configures the sender.
	 *
	 * @param config the necessary smtp configuration
	 */
	public SocketEmailer(final EmailServerConfiguration config) {
		this.config = config;
	}

	/**
	 * Opens a plain or SSL connection to the configured mail server.
	 */
	private static EmailConnection openConnection(EmailServerConfiguration config) throws IOException {
		Socket socket;

		// A secure configuration uses TLS from the first byte; a plain connection may still be
		// upgraded later through STARTTLS.
		if (config.isSecure()) {
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			SSLSocket sslSock = (SSLSocket) factory.createSocket(config.getServer(), config.getPort());
			// Must be set before startHandshake, or the host-name check would not apply to this
			// handshake.
			checkHostName(sslSock);
			sslSock.startHandshake();
			socket = sslSock;
		} else {
			socket = new Socket(config.getServer(), config.getPort());
		}
		// The reader uses the platform default charset, while the writer always encodes UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), CHARSET);

		return new EmailConnection(config.getServer(), socket, reader, writer);
	}

	/**
	 * Makes the handshake check that the server's certificate names the host the socket was made
	 * for.
	 */
	private static void checkHostName(SSLSocket sslSock) {
		SSLParameters params = sslSock.getSSLParameters();
		// "HTTPS" identification makes the TLS layer compare the certificate's names with the host
		// the socket was made for. A mismatch makes startHandshake throw an SSLHandshakeException,
		// which is an IOException.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSock.setSSLParameters(params);
	}

	/**
	 * Wraps the existing socket of the connection in TLS after STARTTLS.
	 */
	private static EmailConnection upgradeToTls(EmailConnection connection) throws IOException {
		SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		// Layers TLS over the existing socket, passing the configured host name that the
		// certificate must name; autoClose true means closing the TLS socket also closes the plain
		// one.
		SSLSocket sslSock = (SSLSocket) sf.createSocket(connection.socket,
				connection.serverHost, connection.socket.getPort(), true);
		checkHostName(sslSock);
		sslSock.startHandshake();

		// New reader and writer are required: the old ones read and write the plain stream and may
		// hold buffered bytes, so they must not be used after the upgrade.
		BufferedReader reader = new BufferedReader(new InputStreamReader(sslSock.getInputStream()));

		OutputStreamWriter writer = new OutputStreamWriter(sslSock.getOutputStream(), CHARSET);

		// The old connection object is dropped without close; because autoClose is true, closing
		// this one also closes the underlying plain socket.
		return new EmailConnection(connection.serverHost, sslSock, reader, writer);
	}

	private void validateMessage(Email message) throws EmailException {
		// Rejects the placeholder defaults before any socket is opened. A null server or sender is
		// not equal to a default, so it passes this check.
		if (EmailServerConfiguration.DEFAULT_SERVER.equals(config.getServer())) {
			throw new EmailException(String.format("ERROR: Email Server %s invalid.", config.getServer()));
		}

		if (EmailServerConfiguration.DEFAULT_SENDER.equals(message.getSender())) {
			throw new EmailException(String.format("ERROR: Email Sender %s invalid.", message.getSender()));
		}
	}

	private void logMessage(String method, String message) {
		if (Profiler.getInstance().isMinLoggable()) {
			// Angle brackets become entities, so "MAIL FROM:<a@b>" is logged as "MAIL
			// FROM:&lt;a@b&gt;".
			Profiler.getInstance().info(LOG_TAG, method, message.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
		}
	}
	private String normalizeLineEndings(String data) {
		// CRLF is first folded to LF and then every LF is widened, so "a\r\nb\nc" becomes
		// "a\r\nb\r\nc" without doubling the existing \r. A lone "\r" is left unchanged.
		return data.replaceAll("\r\n", LF).replaceAll(LF, CRLF);
	}

	private void checkStartTls(String line) {
		// The line "250-STARTTLS" counts, and so does a final line "250 STARTTLS".
		if ("250-STARTTLS".equalsIgnoreCase(line) || "250 STARTTLS".equalsIgnoreCase(line)) {
			startTlsAvailable = true;
		}
	}

	/**
	 * check whether the server response contains the desired code or not
	 *
	 * @param desiredResponseCode The desired 3 digit smpt server response
	 * @param message             name of the command, used in the error message
	 * @throws EmailException
	 *             if the response code doesn't contains the desired code
	 */
	private void expectResponse(final BufferedReader reader, final String desiredResponseCode, final String message)
			throws EmailException {
		try {
			// Multi-line replies use "code-" on each line but the last, which uses "code ". For an
			// EHLO reply of "250-host", "250-STARTTLS", "250 OK", all three lines are read and the
			// second sets startTlsAvailable.
			String line = reader.readLine();

			if (!line.startsWith(desiredResponseCode)) {
				logMessage("expect", "Failed:expect:" + desiredResponseCode + ":receive<-" + line);

				// On a mismatch, the remaining continuation lines with the same code are drained,
				// so the exception reports the last line of the reply.
				String startLine = line.substring(0, 3) + "-";
				while (line.startsWith(startLine)) {
					line = reader.readLine();
					logMessage("expect", "Failed(cont):expect:" + desiredResponseCode + ":receive<-" + line);
				}
				// The "Expected " prefix is how loginLogin and loginPlain tell a rejected reply
				// apart from a read failure.
				throw new EmailException(String.format("Expected %s from command %s, but received %s",
						desiredResponseCode, message, line));
			}
			logMessage("expect", desiredResponseCode + ":receive<-" + line);
			checkStartTls(line);
			while (line.startsWith(desiredResponseCode + "-")) {
				line = reader.readLine();
				logMessage("expect", desiredResponseCode + ":receive<-" + line);
				checkStartTls(line);
			}
		} catch (final IOException e) {
			// Read failures use an "ERROR:" message, so the login methods rethrow them instead of
			// treating them as a rejected method.
			throw new EmailException(
					String.format("ERROR: Unable to read from email server when expection %s.", message), e);
		}
	}

	/**
	 * log send command/info and send it to the output stream
	 *
	 * @param content content to send
	 * @throws EmailException
	 */
	private void sendLine(OutputStreamWriter writer, String content) throws EmailException {
		// Appends CRLF, as every SMTP command and header line needs.
		writeData(writer, content, true);
	}

	/**
	 * log send command/info and send it to the output stream
	 *
	 * @param content content to send
	 * @throws EmailException
	 */
	private void writeData(OutputStreamWriter writer, String content, boolean newLine) throws EmailException {
		writeData(writer, content, newLine, content);
	}

	/**
	 * log send command/info and send it to the output stream
	 *
	 * @param content       content to send
	 * @param loggedContent text shown in the log and error message instead of the content
	 * @throws EmailException
	 */
	private void writeData(OutputStreamWriter writer, String content, boolean newLine, String loggedContent)
			throws EmailException {
		try {
			// Null content is skipped entirely: nothing is logged or written and no exception is
			// thrown.
			if (content != null) {
				// loggedContent replaces the content in the log and in the error message, which
				// keeps credentials out of both as "********".
				logMessage("send", String.format("send->%s", loggedContent));
				writer.write(content);
				if (newLine) {
					writer.write(CRLF);
				}
				// Flushing after each write makes sure the server has the command before
				// expectResponse blocks waiting for its reply.
				writer.flush();
			}
		} catch (final IOException e) {
			throw new EmailException(String.format("ERROR: Unable to send %s to email server.", loggedContent));
		}
	}

	/**
	 * authorize the client with server
	 *
	 * @param connection connection to the mail server
	 * @return whether server accepts the authorization method or not
	 * @throws EmailException
	 */
	private boolean loginPlain(EmailConnection connection) throws EmailException {
		try {
			// The PLAIN credential is an empty authorization identity, NUL, username, NUL,
			// password; for user "u" and password "p", the string "\0u\0p" is passed to
			// Base64Encoder.encode.
			sendLine(connection.writer, AUTH_PLAIN_COMMAND);
			expectResponse(connection.reader, CODE_AUTH_CONTINUE, AUTH_PLAIN_COMMAND);
			writeData(connection.writer,
					Base64Encoder.encode("\0" + config.getUsername() + "\0" + config.getPassword()), true, "********");
			expectResponse(connection.reader, CODE_AUTH_OK, "Credentials");

			return true;
		} catch (EmailException ex) {
			// Only rejected replies return false, so the caller can try another method or go on.
			// Write and read failures propagate.
			if (ex.getMessage().startsWith("Expected ")) {
				logMessage("handlePlainLogin", "command: Authentication with PLAIN failed");
				return false;
			}
			throw ex;
		}
	}

	/**
	 * authorize the client with server
	 *
	 * @param connection connection to the mail server
	 * @return whether server accepts the authorization method or not
	 * @throws EmailException
	 */
	private boolean loginLogin(EmailConnection connection) throws EmailException {
		try {
			// LOGIN is a three-step exchange: 334 after the command, 334 after the username, and
			// 235 after the password.
			sendLine(connection.writer, AUTH_LOGIN_COMMAND);
			expectResponse(connection.reader, CODE_AUTH_CONTINUE, AUTH_LOGIN_COMMAND);
			writeData(connection.writer, Base64Encoder.encode(config.getUsername()), true, "********");
			expectResponse(connection.reader, CODE_AUTH_CONTINUE, "Username");
			writeData(connection.writer, Base64Encoder.encode(config.getPassword()), true, "********");
			expectResponse(connection.reader, CODE_AUTH_OK, "Password");

			return true;
		} catch (EmailException ex) {
			if (ex.getMessage().startsWith("Expected ")) {
				logMessage("handleLogin", "command: Authentication with LOGIN failed");
				return false;
			}
			throw ex;
		}
	}

	private String contentTypeFor(String fileName) {
		// Suffixes are checked without a dot and in this order, so "page.xhtml" is sent as HTML
		// and "photo.jpeg" falls through to octet-stream.
		String workFile = fileName.toLowerCase();
		if (workFile.endsWith("html") || workFile.endsWith("htm")) {
			logMessage("contentType", "CONTENT TYPE(TEXT_HTML)");
			return HTML_CONTENT_TYPE;
		} else if (workFile.endsWith("gif")) {
			logMessage("contentType", "CONTENT TYPE(Image GIF)");
			return GIF_CONTENT_TYPE;
		} else if (workFile.endsWith("jpg")) {
			logMessage("contentType", "CONTENT TYPE(Image JPG)");
			return JPEG_CONTENT_TYPE;
		} else if (workFile.endsWith("zip")) {
			logMessage("contentType", "CONTENT TYPE(Application/Zip)");
			return ZIP_CONTENT_TYPE;
		} else {
			logMessage("contentType", "CONTENT TYPE(Application Octet/Stream)");
			return OCTET_CONTENT_TYPE;
		}
	}

	private void attachRawFile(EmailConnection connection, Path attachedFile, String filenameToDisplay)
			throws EmailException {
		sendLine(connection.writer, String.format(ATTACHMENT_HEADER, filenameToDisplay));
		sendLine(connection.writer, contentTypeFor(attachedFile.getFileName().toString()));
		sendLine(connection.writer, BASE64_TRANSFER_HEADER);
		try (InputStream attachedFileInputStream = Files.newInputStream(attachedFile)) {
			logMessage("attachUncompressedFile", "Sending attachment " + attachedFile);
			// Encoded bytes bypass connection.writer and go straight to the socket stream. The
			// writer was flushed by the preceding sendLine calls, so the headers arrive before the
			// data.
			try (Base64OutputStream encodedOutput = new Base64OutputStream(connection.socket.getOutputStream())) {
				// read from file to buffer
				final byte fileBuffer[] = new byte[2048];
				int bytesRead;
				// read returns -1 at end of file; only the bytesRead bytes filled on each pass are
				// written.
				while ((bytesRead = attachedFileInputStream.read(fileBuffer)) != -1) {
					// encode and write to output
					encodedOutput.write(fileBuffer, 0, bytesRead);
				}
				encodedOutput.flush();
			}
			logMessage("attachUncompressedFile", "Sent attachment " + attachedFile);
		} catch (IOException ex) {
			throw new EmailException(
					String.format("ERROR: While sending attachment %s. %s", attachedFile, ex.getMessage()), ex);
		}
	}

	private void attachZippedFile(EmailConnection connection, Path attachedFile, String filenameToDisplay)
			throws EmailException {
		// The shown name gets ".zip" appended while the entry inside keeps the real file name; a
		// display name "report.csv" arrives as "report.csv.zip".
		sendLine(connection.writer, String.format(ATTACHMENT_HEADER, filenameToDisplay + ".zip"));
		sendLine(connection.writer, ZIP_CONTENT_TYPE);
		sendLine(connection.writer, BASE64_TRANSFER_HEADER);
		try (Base64OutputStream encodedOutput = new Base64OutputStream(connection.socket.getOutputStream());
				ZipOutputStream zip = new ZipOutputStream(encodedOutput)) {
			// Add a new entry to the ZIP output stream
			zip.putNextEntry(new ZipEntry(attachedFile.getFileName().toString()));

			try (InputStream attachedFileInputStream = Files.newInputStream(attachedFile)) {
				// read from file to buffer
				final byte fileBuffer[] = new byte[2048];
				int bytesRead;
				while ((bytesRead = attachedFileInputStream.read(fileBuffer)) != -1) {
					// encode and write to output
					zip.write(fileBuffer, 0, bytesRead);
				}
			}
			// finish writes the zip's central directory; the streams are then closed in reverse
			// order, zip before encodedOutput.
			zip.finish();
		} catch (IOException ex) {
			throw new EmailException(
					String.format("ERROR: While sending compressed attachment %s. %s", attachedFile, ex.getMessage()),
					ex);
		}
	}

	private void attachMessageFile(EmailConnection connection, Email message) throws EmailException {
		try {
			Path attachedFile = Paths.get(message.getAttachment().get().getActualFilename());
			String filenameToDisplay = message.getAttachment().get().getDisplayFilename();
			// A missing or unreadable file becomes an error line in the message text, so the mail
			// is still sent without the attachment.
			if (Files.notExists(attachedFile)) {
				sendLine(connection.writer, normalizeLineEndings(String.format(
						LF +  LF + "ERROR:Cannot Attach File(%s) does NOT exists.", attachedFile)));
			} else if (!Files.isReadable(attachedFile)) {
				sendLine(connection.writer, normalizeLineEndings(String.format(LF +
						LF + "ERROR:Cannot Attach File(%s) is NOT readable.", attachedFile)));
			} else {
				// Without a display name, the real file name is shown to the recipient.
				if (filenameToDisplay == null) {
					filenameToDisplay = attachedFile.getFileName().toString();
				}
				if (message.isCompressAttachment()) {
					attachZippedFile(connection, attachedFile, filenameToDisplay);
				} else {
					attachRawFile(connection, attachedFile, filenameToDisplay);
				}
			}
		} catch (Exception ex) {
			// Any failure, including an EmailException from the attach helpers, is rewrapped, so
			// its message starts with "ERROR: Unable to attach file".
			throw new EmailException(String.format("ERROR: Unable to attach file %s due to %s.",
					message.getAttachment().get(), ex.getMessage()), ex);
		}
	}

	@Override
	public void send(Email message) throws EmailException {
		// Validation runs before any socket is opened, so a placeholder configuration never
		// reaches the network.
		validateMessage(message);

		EmailConnection connection;
		try {
			connection = openConnection(config);
		} catch (IOException ex) {
			if (Profiler.getInstance().isErrorLoggable()) {
				Profiler.getInstance().error(LOG_TAG, "sendEmail",
						String.format("ERROR: Unable to connect to mail server %s.", config));
				Profiler.getInstance().trace(LOG_TAG, "sendEmail", ex);
			}
			throw new EmailException(String.format("ERROR: Unable to connect to mail server %s.", config), ex);
		}

		try {
			expectResponse(connection.reader, CODE_READY, "CONNECT");

			// If either credential is null, HELO is used and both STARTTLS and authentication are
			// skipped.
			if (config.getUsername() == null || config.getPassword() == null) {
				sendLine(connection.writer, String.format(HELO_COMMAND, message.getHeloDomain()));
				expectResponse(connection.reader, CODE_OK, HELO_COMMAND);
			} 
			else {
				sendLine(connection.writer, String.format(EHLO_COMMAND, message.getHeloDomain()));
				expectResponse(connection.reader, CODE_OK, EHLO_COMMAND);

				// This flag was set while expectResponse read the EHLO reply just above.
				if (startTlsAvailable) {
					logMessage("sendEmail", "StartTLS detected!");
					sendLine(connection.writer, STARTTLS_COMMAND);
					expectResponse(connection.reader, CODE_READY, "GO HEAD");

					try {
						connection = upgradeToTls(connection);
					} catch (IOException ex) {
						if (Profiler.getInstance().isErrorLoggable()) {
							Profiler.getInstance().error(LOG_TAG, "sendEmail",
									String.format("ERROR: Unable to upgrade connection to mail server %s.", config));
							Profiler.getInstance().trace(LOG_TAG, "sendEmail", ex);
						}
						throw new EmailException(
								String.format("ERROR: Unable to upgrade connection to mail server %s.", config), ex);
					}

					// EHLO is sent again because SMTP discards the earlier session state once
					// STARTTLS completes, including the list of offered extensions.
					sendLine(connection.writer, String.format(EHLO_COMMAND, message.getHeloDomain()));
					expectResponse(connection.reader, CODE_OK, EHLO_COMMAND);
				}

				// LOGIN is tried first and PLAIN only if LOGIN was rejected. If both are rejected,
				// the error is logged and sending goes on without authentication.
				if (!loginLogin(connection)) {
					if (!loginPlain(connection)) {
						if (Profiler.getInstance().isErrorLoggable()) {
							Profiler.getInstance().error(LOG_TAG, "sendEmail", String.format(
									"ERROR: Unable to authenticate with %s. Trying to send email still.", config.getUsername()));
						}
					}
				}
			}

			// sender
			sendLine(connection.writer, String.format(MAIL_FROM_COMMAND, message.getSender()));
			expectResponse(connection.reader, CODE_OK, "MAIL FROM");

			// recipients
			for (final String to : message.getRecipients()) {
				// One RCPT TO per recipient; any rejected address aborts the whole send through
				// expectResponse.
				sendLine(connection.writer, String.format(RCPT_TO_COMMAND, to));
				expectResponse(connection.reader, CODE_OK, "RCPT TO");
			}

			// content
			sendLine(connection.writer, DATA_COMMAND);
			expectResponse(connection.reader, CODE_START_INPUT, DATA_COMMAND);
			sendLine(connection.writer, MIME_VERSION_HEADER);
			sendLine(connection.writer, String.format(DATE_HEADER, ZonedDateTime.now().format(RFC_DATE_FORMAT)));
			sendLine(connection.writer, String.format(SUBJECT_HEADER, message.getSubject()));
			sendLine(connection.writer, String.format(FROM_HEADER, message.getSender()));

			// Recipients are joined with commas; ["a@x", "b@y"] gives "a@x,b@y" once the trailing
			// comma is removed.
			StringBuilder sbTo = new StringBuilder();
			message.getRecipients().stream().forEachOrdered(r -> {
				sbTo.append(r).append(",");
			});
			sbTo.deleteCharAt(sbTo.length() - 1); // last comma
			sendLine(connection.writer, String.format(TO_HEADER, sbTo));

			sendLine(connection.writer, MULTIPART_CONTENT_TYPE);
			sendLine(connection.writer, BOUNDARY_START);
			// TEXT_CONTENT_TYPE plus CRLF, followed by the CRLF from sendLine, leaves the blank
			// line that ends the part headers before the body.
			sendLine(connection.writer, TEXT_CONTENT_TYPE + CRLF);
			// A body line that starts with a dot gets another, so a lone "." cannot end DATA early.
			sendLine(connection.writer, normalizeLineEndings(message.getBody()).replaceAll("(?m)^\\.", ".."));

			if (message.getAttachment().isPresent()) {
				attachMessageFile(connection, message);
			}

			sendLine(connection.writer, MESSAGE_END);
			// A 250 reply here means the server accepted the whole message.
			expectResponse(connection.reader, CODE_OK, "END OF MESSAGE");
			sendLine(connection.writer, QUIT_COMMAND);
			expectResponse(connection.reader, CODE_CLOSING, QUIT_COMMAND);
			logMessage("sendEmail", "sending mail ok.");
		} 
		catch (EmailException ex1) {
			if (Profiler.getInstance().isErrorLoggable()) {
				Profiler.getInstance().error(LOG_TAG, "sendEmail", ex1.getMessage());
				Profiler.getInstance().trace(LOG_TAG, "sendEmail",
						ex1.getCause() != null ? ex1.getCause() : ex1);
			}
			// Only failures whose message mentions "user unknown" trigger a report to the sender,
			// and only when the sender was not already a recipient.
			if (ex1.getMessage().toLowerCase(Locale.ENGLISH).contains("user unknown")) {
				if (!message.getRecipients().contains(message.getSender())) {
					try {
						// The report goes to the sender alone. If it also fails with "user
						// unknown", the sender is then among the recipients, so no second report
						// follows and the recursion stops after one level.
						Email errorMessage = Email.builder().sender(message.getSender()).recipient(message.getSender())
								.subject(message.getSubject()).attachment(message.getAttachment().orElse(null))
								.compressAttachment(message.isCompressAttachment())
								.body(String.format("MAIL SERVER ERRORS\r\n\r\nSMTP Server: %s\r\nFrom: %s\r\nTo: %s\r\nSubject: %s\r\n\n\n%s\r\n\r\n%s",
										config.getServer(), message.getSender(), message.getRecipients(), message.getSubject(),
										message.getBody(), ex1.getMessage()))
								.build();
						// The recursive send opens its own connection while this one is still
						// open; the finally below has not run yet.
						send(errorMessage);
					} catch (EmailException ex2) {
						if (Profiler.getInstance().isErrorLoggable()) {
							Profiler.getInstance().error(LOG_TAG, "sendEmail",
									"ERROR: Unable to send error message to sender. " + ex2.getMessage());
							Profiler.getInstance().trace(LOG_TAG, "sendEmail",
									ex2.getCause() != null ? ex2.getCause() : ex2);
						}
					}
				}
			}

			// The original failure is rethrown whether or not the report to the sender was
			// delivered.
			throw ex1;
		} finally {
			// Runs on success and on failure, after any report to the sender has been attempted.
			connection.close();
		}
	}

	/**
	 * Bundles the socket with its reader and writer and keeps the configured host name, which
	 * upgradeToTls needs for the certificate check and close uses in its log message.
	 */
	private static class EmailConnection {
		private static final String TAG = "EmailConnection";
		private final String serverHost;
		private final Socket socket;
		/**
		 * Not final: close sets these to null, so the connection must not be used after close.
		 */
		private BufferedReader reader;
		private OutputStreamWriter writer;

		public EmailConnection(final String serverName, final Socket socket, final BufferedReader reader,
				final OutputStreamWriter writer) {
			this.serverHost = serverName;
			this.socket = socket;
			this.reader = reader;
			this.writer = writer;
		}

		public void close() {
			if (socket != null) {
				try {
					reader = null;
					writer = null;
					// Closing the socket also closes its input and output streams, and for a TLS
					// socket with autoClose, the plain socket beneath it.
					socket.close();
					if (Profiler.getInstance().isMinLoggable()) {
						Profiler.getInstance().info(TAG, "close",
								String.format("Closed connection to mail server %s.", serverHost));
					}
				} catch (IOException ex) {
					if (Profiler.getInstance().isErrorLoggable()) {
						Profiler.getInstance().error(TAG, "close", String.format(
								"ERROR: Unable to close email server (%s) socket %s. %s", serverHost, socket, ex));
						Profiler.getInstance().trace(TAG, "close", ex);
					}
				}
			}
		}
	}
}
