/*
 * The base class of the address specs. It turns an address into an unsigned BigInteger and passes
 * that to the subclass's matches. Its static helpers test literal syntax and test a spec against a
 * range for overlap. It also hands out one shared SpecFactory that builds every spec kind.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Base of the spec entries: matches an address through its numeric value, and holds the
 * address conversions and the factory the specs share.
 */
public abstract class IpAddressUtils implements IpDefinition {

    /** Four decimal octets from 0 to 255, without leading zeros. */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /** Only hex digits, colons and dots, so the lookup below parses a literal and never a name. */
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private static final SpecFactory FACTORY = new SpecFactory();

    @Override
    public boolean matchesAddress(InetAddress ipaddr) {
        // Works for IPv4 and IPv6 alike, because both are reduced to one number before the
        // subclass compares it.
        return matches(toBigInteger(ipaddr));
    }

    /**
     * The address bytes as an unsigned number, for IPv4 and IPv6 alike.
     */
    public static BigInteger toBigInteger(InetAddress address) {
        return new BigInteger(1, address.getAddress());
    }

    public static long toLong(InetAddress address) {
        // longValue keeps only the low 64 bits, so an IPv4 value is exact while an IPv6 value
        // loses its upper half.
        return toBigInteger(address).longValue();
    }

    /**
     * True for an IPv4 or IPv6 literal, false for a host name; names are never resolved.
     */
    public static boolean isIpAddress(String text) {
        if (text == null) {
            return false;
        }
        if (IPV4_PATTERN.matcher(text).matches()) {
            return true;
        }
        if (!IPV6_CHARS.matcher(text).matches()) {
            return false;
        }
        try {
            InetAddress.getByName(text);
            return true;
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    /**
     * True when the spec and the range share an address: a bound of one is matched by the other.
     */
    public static boolean matchesRange(IpDefinition spec, IpRangeSpec range) {
        // Both directions are needed. When the range lies wholly inside the spec, no spec bound
        // falls in the range, but a range bound is still matched by the spec; the reverse case
        // works the other way.
        return Arrays.stream(spec.getBounds()).anyMatch(range::matches)
                || Arrays.stream(range.getBounds()).anyMatch(spec::matches);
    }

    public static SpecFactory getFactory() {
        return FACTORY;
    }

    /**
     * Builds each kind of spec entry.
     */
    public static class SpecFactory {

        public HostSpec createHost(String host) throws UnknownHostException {
            return new HostSpec(host);
        }

        public IpRangeSpec createRange(String lower, String upper) throws UnknownHostException {
            return new IpRangeSpec(lower, upper);
        }

        public NetworkSpec createNetwork(String network, String subnetMask) throws UnknownHostException {
            return new NetworkSpec(network, subnetMask);
        }

        public DefaultSpec createDefault() {
            return new DefaultSpec();
        }

        public HybridCloudSpec createHybridCloud(boolean isCloud) {
            return new HybridCloudSpec(isCloud);
        }
    }
}
