/*
 * Holds one host name together with the address it resolved to when built, and matches a numeric
 * key only when it equals that address exactly. JSON output keeps the name as given, so rebuilding
 * from JSON resolves the name again.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements an object that is used to define a host specific entry in the spec list.
 *
 */
public class HostSpec extends IpAddressUtils {

    private final String host;
    private final BigInteger address;

    public HostSpec(String host) throws UnknownHostException {
        this.host = host;
        // getByName resolves the name once, here, so later changes to the host's address are not
        // seen, and a name that cannot be resolved fails construction with UnknownHostException.
        this.address = toBigInteger(InetAddress.getByName(host));
    }

    @Override
    public boolean matches(BigInteger key) {
        return address.compareTo(key) == 0;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("ipspectype", "HOST");
        jobj.put("host", host);
        return jobj;
    }

    @Override
    public BigInteger[] getBounds() {
        // The only bound is the host's own resolved address.
        return new BigInteger[]{address};
    }

    @Override
    public String toString() {
        return "HostDefinition{" + "host=" + host + '}';
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 31 * hash + Objects.hashCode(this.host);
        hash = 31 * hash + Objects.hashCode(this.address);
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
        final HostSpec other = (HostSpec) obj;
        // Two specs are equal only when both the name text and the resolved address agree.
        if (!Objects.equals(this.host, other.host)) {
            return false;
        }
        if (!Objects.equals(this.address, other.address)) {
            return false;
        }
        return true;
    }

}
