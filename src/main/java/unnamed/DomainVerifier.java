/*
 * Checks strings against host-name patterns: labels of 1 to 63 letters, digits or hyphens joined
 * by dots, with no label starting or ending with a hyphen.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainVerifier {
	private final static String TAG = "DomainVerifier";

	private final static String HOSTNAME_REGEX = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)(?:\\.|$))+(?:[A-Za-z]{2,6}){0,1}$";
	/**
	 * Adds '*' to the allowed label characters, so "*.example.com" matches here but not against
	 * HOSTNAME_REGEX.
	 */
	private final static String WILDCARD_REGEX = "^((?!-)[A-Za-z0-9-\\*]{1,63}(?<!-)(?:\\.|$))+(?:[A-Za-z\\*]{2,6}){0,1}$";

	private final static Pattern HOSTNAME_PATTERN = Pattern.compile(HOSTNAME_REGEX);
	private final static Pattern WILDCARD_PATTERN = Pattern.compile(WILDCARD_REGEX);

	public static boolean isValidHostname(String hostname) {
		Matcher matcher = HOSTNAME_PATTERN.matcher(hostname);

		// The pattern is anchored with ^ and $, so find() succeeds only when the whole string
		// matches; "-a.com" and "a-.com" both fail.
		return matcher.find();
	}

	public static boolean isValidWildcardHostname(String hostname) {
		Matcher matcher = WILDCARD_PATTERN.matcher(hostname);

		return matcher.find();
	}
}
