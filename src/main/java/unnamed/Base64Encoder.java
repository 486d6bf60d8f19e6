/*
 * Encodes a string's UTF-8 bytes as basic base64 text, with padding and no line breaks.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

	/** The base64 text of the string's UTF-8 bytes. */
	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
