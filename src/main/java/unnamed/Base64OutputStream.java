/*
 * Puts the JDK MIME base64 encoder in front of an inner filter around the given stream, which the
 * encoder writes through.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64-encodes what is written into the given stream, in MIME lines of 76 characters. Closing
 * writes the last group with its padding and flushes, but leaves the given stream open.
 */
public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out) {
		super(Base64.getMimeEncoder().wrap(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				// The encoder closes its target when it is closed; making that a flush leaves the
				// given stream open.
				flush();
			}
		}));
	}

	/**
	 * Hands whole arrays to the encoder, where FilterOutputStream would write them one byte at a
	 * time.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
