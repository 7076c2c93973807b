/*
 * Rewrites a JSON array field in place so that every element is a string.
 */
package tenet.lib.base.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private JsonUtils() {
    }
    public static void castArrayToString(JSONObject jsonObject, String key) throws JSONException {
        JSONArray arr = jsonObject.getJSONArray(key);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            Object v = arr.get(i);
            if (!(v instanceof String)) {
                // Numbers, booleans and nested values become their text, so [1, true] becomes
                // ["1", "true"].
                v = String.valueOf(v);
            }
            out.put(v);
        }
        jsonObject.put(key, out);
    }
}
