/*
 * Describes a network by an address and a mask, both given as literal addresses and converted to
 * long values at construction. A key matches when it agrees with the network address on every bit
 * the mask keeps, and bits the mask clears are ignored. JSON and equality use the two strings as
 * written.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This implements an entry for an entire network defined by a network address and a subnet mask.
 *
 */
public class NetworkSpec extends IpAddressUtils {

    private final String network;
    private final String subnetMask;
    /**
     * Stored unmasked, so matches and getBounds apply the mask each time they are called.
     */
    private final long networkValue;
    private final long maskValue;

    /**
     * Construct a {@code NetworkDefinition}.
     *
     * @param network String representation of the network IP address.
     * @param subnetMask String representation of the subnet mask.
     * @throws UnknownHostException
     */
    public NetworkSpec(String network, String subnetMask) throws UnknownHostException {
        if (!isIpAddress(network)) {
            throw new IllegalArgumentException("Network not an IP Address");
        }
        if (!isIpAddress(subnetMask)) {
            throw new IllegalArgumentException("Subnet Mask not an IP Address");
        }
        this.network = network;
        this.subnetMask = subnetMask;
        InetAddress netaddr = InetAddress.getByName(network);
        InetAddress maskaddr = InetAddress.getByName(subnetMask);
        networkValue = toLong(netaddr);
        maskValue = toLong(maskaddr);
    }

    @Override
    public boolean matches(BigInteger key) {
        long a = networkValue & maskValue;
        // Only the low 64 bits of key count, since longValue drops any higher bits. Example:
        // networkValue 0xC0A80105 and maskValue 0xFFFFFF00 give a = 0xC0A80100. A key of
        // 0xC0A801FF gives the same b and matches, while 0xC0A80201 does not.
        long b = key.longValue() & maskValue;
        return a == b;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jobj = new JSONObject();
        jobj.put("ipspectype", "NETWORK");
        jobj.put("network", network);
        jobj.put("subnetmask", subnetMask);
        return jobj;
    }

    @Override
    public BigInteger[] getBounds() {
        // The single bound is the masked network value, which is 0xC0A80100 in the example above.
        return new BigInteger[]{BigInteger.valueOf(networkValue & maskValue)};
    }

    @Override
    public String toString() {
        return "NetworkDefinition{" + "network=" + network + ", subnetmask=" + subnetMask + '}';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.network);
        hash = 67 * hash + Objects.hashCode(this.subnetMask);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NetworkSpec other = (NetworkSpec) obj;
        // Compared as text, so equivalent addresses written differently are unequal.
        if (!Objects.equals(this.network, other.network)) {
            return false;
        }
        if (!Objects.equals(this.subnetMask, other.subnetMask)) {
            return false;
        }
        return true;
    }

}
