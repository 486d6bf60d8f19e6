/*
 * Contract for an address rule: matching, bound values and JSON serialization.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;

import org.json.JSONObject;

public interface IpDefinition {

    boolean matchesAddress(InetAddress ipaddr);

    boolean matches(BigInteger key);

    BigInteger[] getBounds();

    JSONObject toJson();
}
