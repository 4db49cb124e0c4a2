/*
 * Serializes any object to a JSON string with one shared Gson, which by default leaves out null
 * fields.
 */
package common.json.encode;

import com.google.gson.Gson;

public final class JsonEncoder {
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
