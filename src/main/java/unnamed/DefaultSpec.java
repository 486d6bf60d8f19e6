/*
 * A spec entry that matches every address, IPv4 or IPv6, and writes only its type to JSON.
 */
package unnamed;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of the default entry in the spec list. Matches every address.
 *
 */
public class DefaultSpec extends IpAddressUtils {

    @Override
    public boolean matches(BigInteger key) {
        return true;
    }

    @Override
    public BigInteger[] getBounds() {
        // Even with zero as the only bound, matchesRange finds an overlap with any range, because
        // this spec matches each bound of that range.
        return new BigInteger[]{BigInteger.ZERO};
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jobj = new JSONObject();
        jobj.put("ipspectype", "DEFAULT");
        return jobj;
    }

    @Override
    public String toString() {
        return "DefaultDefinition{}";
    }

    @Override
    public int hashCode() {
        // All instances are equal, so one constant hash agrees with equals.
        return 3;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

}
