package k1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object on Android's org.json, under the name NasServer uses. A missing or bad value fails
 * with an unchecked exception, which serve() turns into a 500 answer.
 */
public final class c_2 {
    final JSONObject object;

    public c_2() {
        this.object = new JSONObject();
    }

    public c_2(String json) {
        try {
            this.object = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Puts value under name; a k1.a_2 goes in as its JSON array. */
    public c_2 f(Object value, String name) {
        try {
            object.put(name, value instanceof a_2 ? ((a_2) value).array : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    public c_2 g(String name, boolean value) {
        return f(value, name);
    }

    /** The string under name, which must be there. */
    public String d(String name) {
        try {
            return object.getString(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
