/*
 * Checks SocketEmailer end to end by running a real SubEthaSMTP server per test, or a hand-written
 * socket server for one case, and inspecting what arrives. start() builds the server with per-test
 * options and returns the matching EmailServerConfiguration. The server's message handler appends
 * each delivered envelope and raw body to received, and the tests then parse those bytes with
 * Jakarta Mail. Authentication factories append the credentials the server saw to logins.
 * makeCertificate runs once before any test and installs a JVM-wide default SSLContext that every
 * TLS case shares. stopServer after each test releases the last server started.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.PlainAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends through SubEthaSMTP servers on 127.0.0.1; the TLS cases use a certificate made by keytool
 * for the test, trusted as the JVM's default.
 */
class SocketEmailerTest {

	/**
	 * Holds one delivery as the server saw it: the HELO name, envelope sender and recipients, and
	 * the raw DATA bytes. mime() parses those bytes on demand with an empty-properties session, so
	 * header and part checks work on exactly what was sent.
	 */
	record Received(String helo, String from, List<String> to, byte[] data) {
		MimeMessage mime() throws Exception {
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
		}
	}

	@TempDir
	static Path dir;
	static SSLContext tls;

	/**
	 * Instance fields, so under JUnit's default per-method lifecycle each test starts with empty
	 * lists; the server's handler appends to the lists of the test that started it.
	 */
	private final List<Received> received = new ArrayList<>();
	private final List<String> logins = new ArrayList<>();
	private SMTPServer server;

	@BeforeAll
	static void makeCertificate() throws Exception {
		File store = dir.resolve("smtp.p12").toFile();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret")
				.inheritIO().start();
		// A non-zero exit fails here, rather than later with a less clear error from loading a
		// missing or partial store.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The one store gives both the servers' key material and the clients' trust material, so
		// the certificate made here is accepted without any other CA.
		tmf.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Made the default so the emailer, which is given no SSLContext of its own, trusts the
		// test certificate; this stays in effect for the rest of the JVM run.
		SSLContext.setDefault(tls);
	}

	@AfterEach
	void stopServer() {
		// Null when a test failed before start(); after an explicit stopServer() the field still
		// holds that stopped server until the next start() replaces it.
		if (server != null) {
			server.stop();
		}
	}

	/** Starts a server that keeps each message and refuses recipients named "unknown". */
	private EmailServerConfiguration start(UnaryOperator<SMTPServer.Builder> options, boolean secure,
			String username) {
		// Port 0 lets the system pick a free port, which getPortAllocated() reads back, and
		// binding to loopback keeps the server local. The options operator adds per-test auth or
		// TLS settings before build().
		server = options.apply(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
				.messageHandlerFactory(context -> new MessageHandler() {
					private String from;
					// Each session gets a new handler, so to collects only that message's accepted
					// recipients.
					private final List<String> to = new ArrayList<>();

					public void from(String address) {
						from = address;
					}

					public void recipient(String address) throws RejectException {
						// Any address beginning with "unknown" gets a permanent 550 reply and is
						// not added to to; the bounce test relies on this.
						if (address.startsWith("unknown")) {
							throw new RejectException(550, "5.1.1 User unknown");
						}
						to.add(address);
					}

					public String data(InputStream data) throws java.io.IOException {
						received.add(new Received(context.getHelo().orElse(null), from, to, data.readAllBytes()));
						return null;
					}

					public void done() {
					}
				})).build();
		server.start();
		// The host is the IP literal, so it matches the certificate. A password, always "pw", is
		// set only when a username is given, so a null username means no login.
		return new EmailServerConfiguration("127.0.0.1", server.getPortAllocated(), secure, username,
				username == null ? null : "pw");
	}

	/**
	 * recipient() adds to the list, so a test that calls it again gets two recipients, with bob
	 * first.
	 */
	private static Email.Builder message() {
		return Email.builder().sender("alice@example.net").recipient("bob@example.org").subject("Report")
				.body("line one\nline two");
	}

	/**
	 * Assumes a multipart message: index 0 is the text body and index 1 the first attachment.
	 */
	private static Part part(Received message, int index) throws Exception {
		return ((Multipart) message.mime().getContent()).getBodyPart(index);
	}

	private LoginAuthenticationHandlerFactory loginRecorder() {
		// Accepts every credential and only records it, so a login is observed but never refused.
		return new LoginAuthenticationHandlerFactory((user, password, context) -> logins.add("LOGIN " + user + " " + password));
	}

	@Test
	void sendsAMessageOverSmtp() throws Exception {
		EmailServerConfiguration config = start(b -> b, false, null);
		// The body lines "." and "..two" exercise SMTP dot handling: they must arrive unchanged
		// and must not end DATA early.
		new SocketEmailer(config).send(message().recipient("carol@example.org").body("line one\n.\n..two").build());

		Received got = received.get(0);
		assertEquals("example.net", got.helo());
		assertEquals("alice@example.net", got.from());
		assertEquals(List.of("bob@example.org", "carol@example.org"), got.to());
		MimeMessage mime = got.mime();
		assertEquals("Report", mime.getSubject());
		assertEquals("alice@example.net", mime.getHeader("From", null));
		assertEquals("bob@example.org,carol@example.org", mime.getHeader("To", null));
		// Line breaks arrive as CRLF, so the text part equals the body with each \n turned into
		// \r\n.
		assertEquals("line one\r\n.\r\n..two", part(got, 0).getContent().toString().trim());
	}

	@Test
	void logsInWithLoginOrPlainAndOverTls() throws Exception {
		// Four servers run in turn: LOGIN, then PLAIN, then LOGIN after a required STARTTLS, then
		// TLS from the first byte with secure true and no login. Each is stopped before the next
		// start() overwrites the field.
		new SocketEmailer(start(b -> b.authenticationHandlerFactory(loginRecorder()), false, "ann"))
				.send(message().build());
		stopServer();
		// LOGIN is refused, since the server offers PLAIN only
		new SocketEmailer(start(b -> b.authenticationHandlerFactory(new PlainAuthenticationHandlerFactory(
				(user, password, context) -> logins.add("PLAIN " + user + " " + password))), false, "ben"))
				.send(message().build());
		stopServer();
		// the server refuses mail until STARTTLS is done
		new SocketEmailer(start(b -> b.authenticationHandlerFactory(loginRecorder()).enableTLS().requireTLS()
				.startTlsSocketFactory(tls), false, "cat")).send(message().build());
		stopServer();
		new SocketEmailer(start(b -> b.serverSocketFactory(tls), true, null)).send(message().build());

		// Only three logins are expected, because the fourth config has no username; all four
		// messages still arrive.
		assertEquals(List.of("LOGIN ann pw", "PLAIN ben pw", "LOGIN cat pw"), logins);
		assertEquals(4, received.size());
	}

	@Test
	void refusesACertificateMadeForAnotherHost() {
		// the certificate names 127.0.0.1, not localhost
		EmailServerConfiguration direct = start(b -> b.serverSocketFactory(tls), true, null);
		// "localhost" does not match the certificate, so the handshake's host check fails, both on
		// a direct TLS port and after STARTTLS. The failure surfaces as EmailException.
		assertThrows(EmailException.class, () -> new SocketEmailer(new EmailServerConfiguration("localhost",
				direct.getPort(), true, null, null)).send(message().build()));
		stopServer();
		EmailServerConfiguration upgraded = start(b -> b.enableTLS().requireTLS().startTlsSocketFactory(tls), false, "cat");
		assertThrows(EmailException.class, () -> new SocketEmailer(new EmailServerConfiguration("localhost",
				upgraded.getPort(), false, "cat", "pw")).send(message().build()));
		assertTrue(received.isEmpty());
	}

	@Test
	void startsTlsWhenOfferedOnTheLastEhloLine() throws Exception {
		BlockingQueue<String> commands = new LinkedBlockingQueue<>();
		// A backlog of one is enough for the single client. Closing the server socket at the end
		// of the try also ends a pending accept.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// greets, offers STARTTLS on its final EHLO line, then refuses and records each command
				try (Socket socket = fake.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						Writer out = new OutputStreamWriter(socket.getOutputStream())) {
					out.write("220 fake\r\n");
					out.flush();
					// Reads and ignores the client's EHLO. The two-line reply carries STARTTLS on
					// its final line, the one starting "250 " with no dash.
					in.readLine();
					out.write("250-fake\r\n250 STARTTLS\r\n");
					out.flush();
					// Every command gets 454 until the client closes, and the IOException from
					// closing is ignored.
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						commands.add(line);
						out.write("454 no\r\n");
						out.flush();
					}
				} catch (IOException e) {
				}
			}).start();
			assertThrows(EmailException.class, () -> new SocketEmailer(new EmailServerConfiguration("127.0.0.1",
					fake.getLocalPort(), false, "dan", "pw")).send(message().build()));
		}
		// The first command after EHLO must be STARTTLS, which shows the emailer finds the keyword
		// on the last reply line and upgrades before logging in. poll returns null if nothing
		// comes within five seconds.
		assertEquals("STARTTLS", commands.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void attachesAFileRawOrZipped() throws Exception {
		// Multiplying by 7 and keeping the low byte covers all 256 byte values in the first 256
		// entries, because 7 and 256 share no factor; for example i = 37 gives 259, stored as 3.
		byte[] bytes = new byte[1000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		Path file = Files.write(dir.resolve("data.bin"), bytes);
		EmailServerConfiguration config = start(b -> b, false, null);
		// A given name replaces the file name. With a null name and compression, the part is named
		// after the file plus ".zip" and holds one entry under the original name.
		new SocketEmailer(config).send(message().attachment(new EmailAttachment(file.toString(), "shown.bin")).build());
		new SocketEmailer(config).send(message().attachment(new EmailAttachment(file.toString(), null))
				.compressAttachment(true).build());
		// A missing file does not stop the send: the message still goes out, carrying an error
		// line that names the path.
		new SocketEmailer(config).send(message().attachment(new EmailAttachment(dir.resolve("gone.txt").toString(), null)).build());

		Part raw = part(received.get(0), 1);
		assertEquals("shown.bin", raw.getFileName());
		assertArrayEquals(bytes, raw.getInputStream().readAllBytes());
		Part zipped = part(received.get(1), 1);
		assertEquals("data.bin.zip", zipped.getFileName());
		try (ZipInputStream zip = new ZipInputStream(zipped.getInputStream())) {
			assertEquals("data.bin", zip.getNextEntry().getName());
			assertArrayEquals(bytes, zip.readAllBytes());
		}
		assertTrue(new String(received.get(2).data(), StandardCharsets.UTF_8)
				.contains("ERROR:Cannot Attach File(" + dir.resolve("gone.txt") + ") does NOT exists."));
	}

	@Test
	void rejectsDefaultServerOrSenderBeforeConnecting() {
		// The server runs only to supply a real port; received staying empty shows the checks
		// happen before any connection.
		EmailServerConfiguration config = start(b -> b, false, null);
		EmailServerConfiguration placeholder = new EmailServerConfiguration(EmailServerConfiguration.DEFAULT_SERVER,
				config.getPort(), false, null, null);

		EmailException badServer = assertThrows(EmailException.class,
				() -> new SocketEmailer(placeholder).send(message().build()));
		EmailException badSender = assertThrows(EmailException.class,
				() -> new SocketEmailer(config).send(message().sender(EmailServerConfiguration.DEFAULT_SENDER).build()));

		assertTrue(badServer.getMessage().contains("Email Server"));
		assertTrue(badSender.getMessage().contains("Email Sender"));
		assertTrue(received.isEmpty());
	}

	@Test
	void bouncesUserUnknownToTheSender() {
		EmailServerConfiguration config = start(b -> b, false, null);
		Email mail = Email.builder().sender("alice@example.net").recipient("unknown@example.org").subject("Report")
				.body("text").build();

		// The exception carries the server's reply text. A notice containing "MAIL SERVER ERRORS"
		// goes to the sender alone, and it is the only delivery.
		EmailException thrown = assertThrows(EmailException.class, () -> new SocketEmailer(config).send(mail));

		assertTrue(thrown.getMessage().contains("User unknown"));
		assertEquals(List.of("alice@example.net"), received.get(0).to());
		assertTrue(new String(received.get(0).data(), StandardCharsets.UTF_8).contains("MAIL SERVER ERRORS"));
	}
}
