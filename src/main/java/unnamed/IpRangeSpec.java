/*
 * Defines an inclusive range between two literal addresses, keeping both the text as given and its
 * numeric value. The constructor checks both bounds and their order, so a built range always has
 * lower strictly below upper. Matching then compares a numeric key against both ends.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.json.JSONObject;

/**
 * This class implements an object that is used to define a range of IP Addresses in the spec list.
 *
 */
public class IpRangeSpec extends IpAddressUtils {

    private final String lower;
    private final String upper;
    /** The lower IP Address' numeric representation. */
    private final BigInteger lowerValue;
    /** The upper IP Address' numeric representation. */
    private final BigInteger upperValue;

    public IpRangeSpec(String lower, String upper) throws UnknownHostException {
        if (!isIpAddress(lower)) {
            throw new IllegalArgumentException("Lower bound not an IP Address");
        }
        if (!isIpAddress(upper)) {
            throw new IllegalArgumentException("Upper bound not an IP Address");
        }
        this.lower = lower;
        this.upper = upper;
        InetAddress laddr = InetAddress.getByName(lower);
        InetAddress uaddr = InetAddress.getByName(upper);
        lowerValue = toBigInteger(laddr);
        upperValue = toBigInteger(uaddr);
        // Equal bounds are rejected too, so a range holding a single address cannot be built here.
        if (lowerValue.compareTo(upperValue) >= 0) {
            throw new IllegalArgumentException("Lower bound must be below upper bound");
        }
    }

    @Override
    public boolean matches(BigInteger key) {
        // Both ends are inclusive: with bounds 10 and 20, keys 10, 15 and 20 match and 21 does
        // not.
        return lowerValue.compareTo(key) <= 0 && key.compareTo(upperValue) <= 0;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject jobj = new JSONObject();
        jobj.put("ipspectype", "RANGE");
        jobj.put("lower", lower);
        jobj.put("upper", upper);
        return jobj;
    }

    @Override
    public BigInteger[] getBounds() {
        // Upper comes first and lower second in the returned array.
        return new BigInteger[]{upperValue, lowerValue};
    }

    @Override
    public String toString() {
        return "IpRangeDefinition{" + "lower=" + lower + ", upper=" + upper + '}';
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.lower);
        hash = 79 * hash + Objects.hashCode(this.upper);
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
        final IpRangeSpec other = (IpRangeSpec) obj;
        // Equality and hashCode use the address text, not the numeric values, so two ranges with
        // the same values written differently are not equal.
        if (!Objects.equals(this.lower, other.lower)) {
            return false;
        }
        if (!Objects.equals(this.upper, other.upper)) {
            return false;
        }
        return true;
    }

}
