/*
 * Tests small text and bit helpers. These are template expansion and percent decoding,
 * case-insensitive prefix and suffix checks, hostname syntax with and without a leading wildcard,
 * and reading and writing bit fields of a long.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** StringTemplates, CaseInsensitiveUtils, DomainVerifier and Plexer. */
class SmallHelpersTest {

    @Test
    void expandsTemplatesAndDecodesEscapes() {
        // A name with no value, such as $missing$, is left as written.
        assertEquals("Hi Bob, $missing$!",
                StringTemplates.expandNamedVariables("Hi $name$, $missing$!", Map.of("name", "Bob")));
        // {2} has no list entry, so it stays as written, while {1} takes the second entry.
        assertEquals("b then a then {2}",
                StringTemplates.expandPositionalVariables("{1} then {0} then {2}", List.of("a", "b")));
        // %20 and lower-case %2f both decode, while %zz, which is not a hex escape, is kept.
        assertEquals("a b/c%zz", StringTemplates.percentDecode("a%20b%2fc%zz"));
    }

    @Test
    void checksPrefixesSuffixesAndHostNames() {
        assertTrue(CaseInsensitiveUtils.startsWithIgnoreCase("Hello", "hE"));
        assertFalse(CaseInsensitiveUtils.startsWithIgnoreCase("He", "Hello"));
        assertTrue(CaseInsensitiveUtils.endsWithIgnoreCase("page.HTML", ".html"));
        assertFalse(CaseInsensitiveUtils.endsWithIgnoreCase("a", "abc"));

        assertTrue(DomainVerifier.isValidHostname("www.example-site.com"));
        // A leading hyphen, an underscore or a wildcard each make a plain hostname invalid.
        assertFalse(DomainVerifier.isValidHostname("-bad.example.com"));
        assertFalse(DomainVerifier.isValidHostname("bad_host.com"));
        assertFalse(DomainVerifier.isValidHostname("*.example.com"));
        assertTrue(DomainVerifier.isValidWildcardHostname("*.example.com"));
        assertFalse(DomainVerifier.isValidWildcardHostname("*.exa mple.com"));
        // a label must end in a dot or the end of the name, so 64 characters are not read as two labels
        assertFalse(DomainVerifier.isValidHostname("a".repeat(64) + ".com"));
        assertFalse(DomainVerifier.isValidWildcardHostname("*." + "a".repeat(64) + ".com"));
    }

    @Test
    void extractsAndInsertsBitFields() {
        Plexer plexer = new Plexer(0x123456789ABCDEF0L);
        // The expected values count bit positions from the most significant end: bits 0 to 3 hold
        // 0x1, bits 8 to 15 hold 0x34 and bits 56 to 63 hold 0xF0.
        assertEquals(0x1, plexer.extractBits(0, 4));
        assertEquals(0x34, plexer.extractBits(8, 8));
        assertEquals(0xF0, plexer.extractBits(56, 8));

        // Inserting replaces only the named field: 0xAB takes the place of 0x34 and the other bits
        // stay.
        plexer.insertBits(8, 8, 0xAB);
        assertEquals(0x12AB56789ABCDEF0L, plexer.getValue());
        plexer.insertBits(0, 4, 0xF);
        assertEquals(0xF2AB56789ABCDEF0L, plexer.getValue());
        plexer.insertBits(60, 4, 0x5);
        assertEquals(0xF2AB56789ABCDEF5L, plexer.getValue());
        Plexer low = new Plexer(0xF);
        // Writing zero into bits 60 to 63 clears the low nibble 0xF, leaving 0.
        low.insertBits(60, 4, 0);
        assertEquals(0, low.getValue());
    }
}
