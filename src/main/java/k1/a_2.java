package k1;

import org.json.JSONArray;

import java.util.List;

/**
 * A JSON array on Android's org.json; a k1.c_2 element goes in as its JSON object.
 */
public final class a_2 {
    final JSONArray array = new JSONArray();

    public a_2(List items) {
        for (Object item : items) {
            array.put(item instanceof c_2 ? ((c_2) item).object : item);
        }
    }
}
