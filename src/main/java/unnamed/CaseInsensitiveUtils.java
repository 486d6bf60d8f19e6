package unnamed;

public class CaseInsensitiveUtils {

	/**
	 * Find whether a given prefix exists in the given string in a case-insensitive
	 * manner. Locale-independent.
	 *
	 * @param str the input
	 * @param prefix the prefix
	 * @return true if the prefix exists in the given string
	 */
	public static boolean startsWithIgnoreCase(String str, String prefix) {
		// regionMatches returns false rather than throwing when the prefix is longer than str; an
		// empty prefix always matches.
		return str.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Find whether a given suffix exists in the given string in a case-insensitive
	 * manner. Locale-independent.
	 *
	 * @param str the input
	 * @param suffix the suffix
	 * @return true if the suffix exists in the given string
	 */
	public static boolean endsWithIgnoreCase(String str, String suffix) {
		int suffixLength = suffix.length();
		// A longer suffix gives a negative offset, and regionMatches then returns false.
		return str.regionMatches(true, str.length() - suffixLength, suffix, 0, suffixLength);
	}

}
