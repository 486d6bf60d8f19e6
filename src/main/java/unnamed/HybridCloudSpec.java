package unnamed;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of a hybrid cloud. Matches every address if it is defined as a
 * cloud, and no address otherwise.
 *
 */
public class HybridCloudSpec extends IpAddressUtils {

    private static final String DEFINITION_NAME = "HybridCloudDefinition";
    private final boolean isCloud;

    /**
     * Construct a {@code HybridCloudDefinition} instance.
     *
     * @param isCloud Flag indicating whether or not this definition is for a cloud.
     */
    public HybridCloudSpec(boolean isCloud) {
        this.isCloud = isCloud;
    }

    @Override
    public boolean matches(BigInteger key) {
        // The key is ignored: a cloud spec matches every address, a non-cloud spec none.
        return isCloud;
    }

    @Override
    public BigInteger[] getBounds() {
        return new BigInteger[]{BigInteger.valueOf(Long.MAX_VALUE)};
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jobj = new JSONObject();
        jobj.put("ipspectype", "HYBRIDCLOUD");
        jobj.put("iscloud", isCloud);
        return jobj;
    }

    @Override
    public String toString() {
        return "HybridCloudDefinition{" + "isCloud=" + isCloud + '}';
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only isCloud takes part, in line with equals.
        hash = 29 * hash + (this.isCloud ? 1 : 0);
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
        final HybridCloudSpec other = (HybridCloudSpec) obj;
        return this.isCloud == other.isCloud;
    }

}
