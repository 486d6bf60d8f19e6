/*
 * Converts address rules to and from JSON, choosing which rule to build from the ipspectype field
 * and handing serialization to the rule itself. The ids passed to the id-taking variants are
 * ignored.
 */
package unnamed;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation is to translate {@link IpDefinition} subclasses to JSON.
 */
public class IpDefinitionJson implements JsonCodec<IpDefinition> {

    @Override
    public IpDefinition fromJson(JSONObject jobj) throws JSONException {
        try {
            // The type is matched case-insensitively, so "range" selects RANGE. getString throws
            // JSONException when ipspectype or a required field below is absent.
            switch (jobj.getString("ipspectype").toUpperCase()) {
                case "HOST": {
                    // Parse to a HostSpec
                    return IpAddressUtils.getFactory().createHost(jobj.getString("host"));
                }
                case "RANGE": {
                    // Parse to a IpRangeSpec
                    return IpAddressUtils.getFactory().createRange(jobj.getString("lower"),
                            jobj.getString("upper"));
                }
                case "NETWORK": {
                    // Parse to a NetworkSpec
                    return IpAddressUtils.getFactory().createNetwork(jobj.getString("network"),
                            jobj.getString("subnetmask"));
                }
                case "DEFAULT": {
                    // Parse to the default spec
                    return IpAddressUtils.getFactory().createDefault();
                }
                case "HYBRIDCLOUD": {
                    // A missing iscloud field builds a non-cloud rule rather than failing.
                    return IpAddressUtils.getFactory().createHybridCloud(jobj.optBoolean("iscloud",false));
                }
            }
            // We get here by getting unexpected data
            throw new JSONException("Invalid object. Missing ipspectype. "
                    + jobj.toString());
        } catch (UnknownHostException ex) {
            // An UnknownHostException raised while building a rule surfaces as a JSONException
            // wrapping it, so callers handle a single exception type.
            throw new JSONException(ex);
        }
    }

    @Override
    public JSONObject toJson(IpDefinition obj) throws JSONException {
        return obj.toJson();
    }

    @Override
    public IpDefinition fromJsonWithId(JSONObject obj, long id) throws JSONException {
        // The id is not used, so the result is the same as from plain fromJson.
        return fromJson(obj);
    }

    @Override
    public JSONObject toJsonWithId(IpDefinition obj, long id) throws JSONException {
        return toJson(obj);
    }
}
