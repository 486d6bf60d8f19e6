package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts T to and from org.json objects. The KEY_ constants are shared field names, so changing
 * one changes the JSON field that every user of that constant reads and writes.
 */
public interface JsonCodec<T> {

	String KEY_NAME = "name";
	String KEY_USERS = "users";
	String KEY_GROUPS = "groups";
	String KEY_CATEGORIES = "categories";
	String KEY_URLS = "urls";
	String KEY_URL = "url";
	String KEY_ID = "id";
	String KEY_EDITABLE ="editable";
	String KEY_UID_TO_NAME = "uid_to_name";

	/**
	 * Read the object from a JSONObject.
	 */
	T fromJson(JSONObject from) throws JSONException;

	/**
	 * Write the object into a JSONObject.
	 */
	JSONObject toJson(T object) throws JSONException;

	/**
	 * Read the object from a JSONObject with an ID.
	 */
	T fromJsonWithId(JSONObject from, long id) throws JSONException;

	/**
	 * Write the object into a JSONObject with an ID.
	 */
	JSONObject toJsonWithId(T object, long id) throws JSONException;
}
