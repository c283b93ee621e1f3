package cysavan.makeyourfunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values shared between the screens for the whole run of the app. Background threads read and
 * write it too, so every access is synchronized; a null value is kept as null.
 */
public class SessionStore {

    private static final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static Object get(String key) {
        return values.get(key);
    }

    public static void put(String key, Object value) {
        values.put(key, value);
    }
}
