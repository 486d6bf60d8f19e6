/*
 * Expands $name$ and {n} placeholders and %XX escapes. Each method scans regex matches from left
 * to right, copies the text between matches into a StringBuilder, and uses end to mark where the
 * previous match stopped.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplates {

    /** Replaces $name$ placeholders; unknown names are left as they are. */
    public static String expandNamedVariables(String format, Map<String, String> values) {
        // Reluctant matching pairs each $ with the next one, so "$a$-$b$" yields two placeholders
        // rather than one spanning both.
        var p = Pattern.compile("\\$(.+?)\\$");
        var m = p.matcher(format);

        var sb = new StringBuilder();
        int end = 0;

        while (m.find()) {
            var value = values.get(m.group(1));

            sb.append(format.substring(end, m.start()));
            if (value == null) {
                sb.append(m.group(0));
            } else {
                sb.append(value);
            }

            end = m.end();
        }

        // Copies whatever follows the last match, or the whole input when nothing matched.
        sb.append(format.substring(end, format.length()));

        return sb.toString();
    }

    /** Replaces {n} placeholders by list index; missing entries are left as they are. */
    public static String expandPositionalVariables(String format, List<String> values) {
        var p = Pattern.compile("\\{(\\d+?)\\}");
        var m = p.matcher(format);

        var sb = new StringBuilder();
        int end = 0;

        while (m.find()) {
            // Only digits match, so the index is never negative; a digit run beyond int range
            // makes valueOf throw NumberFormatException.
            var i = Integer.valueOf(m.group(1));
            var value = i < values.size() ? values.get(i) : null;

            sb.append(format.substring(end, m.start()));
            if (value == null) {
                sb.append(m.group(0));
            } else {
                sb.append(value);
            }

            end = m.end();
        }

        sb.append(format.substring(end, format.length()));

        return sb.toString();
    }

    /** Turns each %XX hex escape into the character with that code. */
    public static String percentDecode(String text) {
        var p = Pattern.compile("\\%([0-9A-Fa-f]{2})");
        var m = p.matcher(text);

        var sb = new StringBuilder();
        int end = 0;

        while (m.find()) {
            var b = Integer.parseInt(m.group(1), 16);

            sb.append(text.substring(end, m.start()));
            // Each escape becomes one char with a code from 0 to 255, so "%41" becomes "A" and
            // multi-byte sequences are not combined.
            sb.append((char) b);

            end = m.end();
        }

        sb.append(text.substring(end, text.length()));

        return sb.toString();
    }

}
