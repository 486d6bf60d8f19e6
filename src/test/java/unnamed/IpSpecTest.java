/*
 * Tests the address specs: which addresses each kind matches, and that every kind survives a trip
 * to JSON text and back. It also covers inclusive range bounds for IPv4 and IPv6, network matching
 * through the mask, and which constructor and JSON inputs are refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IpSpecTest {

    private static boolean matches(IpDefinition spec, String address) throws Exception {
        // getByName parses the test's literal addresses without a name lookup.
        return spec.matchesAddress(InetAddress.getByName(address));
    }

    @Test
    void specsTellWhetherAnAddressMatches() throws Exception {
        IpAddressUtils.SpecFactory factory = IpAddressUtils.getFactory();
        assertTrue(matches(factory.createHost("10.0.0.5"), "10.0.0.5"));
        assertFalse(matches(factory.createHost("10.0.0.5"), "10.0.0.6"));
        assertTrue(matches(factory.createRange("10.0.0.1", "10.0.0.9"), "10.0.0.5"));
        assertFalse(matches(factory.createRange("10.0.0.1", "10.0.0.9"), "10.0.1.5"));
        assertTrue(matches(factory.createNetwork("192.168.1.0", "255.255.255.0"), "192.168.1.77"));
        assertFalse(matches(factory.createNetwork("192.168.1.0", "255.255.255.0"), "192.168.2.77"));
        assertTrue(matches(factory.createHybridCloud(true), "8.8.8.8"));
        assertTrue(matches(factory.createDefault(), "8.8.8.8"));
        // The default matches IPv6 as well as IPv4.
        assertTrue(matches(factory.createDefault(), "2001:db8::1"));
    }

    @Test
    void specsGoToJsonAndBack() throws Exception {
        IpDefinitionJson codec = new IpDefinitionJson();
        List<IpDefinition> specs = List.of(new HostSpec("10.0.0.5"), new IpRangeSpec("2001:db8::1", "2001:db8::ff"),
                new NetworkSpec("10.1.0.0", "255.255.0.0"), new DefaultSpec(), new HybridCloudSpec(true),
                new HybridCloudSpec(false));

        for (IpDefinition spec : specs) {
            // Going through toString and a new JSONObject makes each spec parse back from text,
            // and equals then compares it with the original.
            assertEquals(spec, codec.fromJson(new JSONObject(codec.toJson(spec).toString())));
        }
        // the type is read ignoring case, and a missing "iscloud" is false
        assertEquals(new HybridCloudSpec(false), codec.fromJson(new JSONObject("{\"ipspectype\":\"hybridcloud\"}")));
    }

    @Test
    void rangeBoundsMatchInclusively() throws Exception {
        IpRangeSpec v4 = new IpRangeSpec("10.0.0.10", "10.0.0.20");
        assertTrue(matches(v4, "10.0.0.10") && matches(v4, "10.0.0.20"));
        assertFalse(matches(v4, "10.0.0.9") || matches(v4, "10.0.0.21"));
        IpRangeSpec v6 = new IpRangeSpec("2001:db8::10", "2001:db8::20");
        assertTrue(matches(v6, "2001:db8::10") && matches(v6, "2001:db8::20"));
        assertFalse(matches(v6, "2001:db8::f") || matches(v6, "2001:db8::21"));
    }

    @Test
    void networkMatchesThroughItsMask() throws Exception {
        NetworkSpec network = new NetworkSpec("10.1.2.3", "255.255.0.0");
        assertTrue(matches(network, "10.1.0.0") && matches(network, "10.1.255.255"));
        assertFalse(matches(network, "10.2.0.0"));
    }

    @Test
    void hybridCloudMatchesAllOrNothing() throws Exception {
        assertTrue(matches(new HybridCloudSpec(true), "2001:db8::1"));
        assertFalse(matches(new HybridCloudSpec(false), "10.0.0.1") || matches(new HybridCloudSpec(false), "2001:db8::1"));
    }

    @Test
    void rejectsNamesAndBoundsNotBelowTheUpper() {
        // a name would fail to resolve with UnknownHostException; it is refused before any lookup
        assertThrows(IllegalArgumentException.class, () -> new IpRangeSpec("no-such-host.invalid", "10.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> new IpRangeSpec("10.0.0.1", "no-such-host.invalid"));
        // 256 is outside an octet's range, so the text is not a literal and is refused like a
        // name.
        assertThrows(IllegalArgumentException.class, () -> new IpRangeSpec("10.0.0.1", "10.0.0.256"));
        assertThrows(IllegalArgumentException.class, () -> new NetworkSpec("no-such-host.invalid", "255.0.0.0"));
        // The lower bound must be strictly below the upper one, so equal bounds are refused as
        // well as reversed ones.
        assertThrows(IllegalArgumentException.class, () -> new IpRangeSpec("10.0.0.5", "10.0.0.5"));
        assertThrows(IllegalArgumentException.class, () -> new IpRangeSpec("10.0.0.6", "10.0.0.5"));
    }

    @Test
    void unknownOrMissingTypeIsAJsonException() {
        IpDefinitionJson codec = new IpDefinitionJson();
        // An unknown type and an object with no "ipspectype" both fail with a JSONException.
        assertThrows(JSONException.class, () -> codec.fromJson(new JSONObject("{\"ipspectype\":\"BOGUS\"}")));
        assertThrows(JSONException.class, () -> codec.fromJson(new JSONObject("{\"host\":\"10.0.0.5\"}")));
    }
}
