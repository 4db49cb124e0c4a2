// Stand-in for Flutter's StandardMessageCodec (not served): like the real one, it refuses any
// value but null, Boolean, Number, String, byte[], List and Map.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    void check(Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) check(item);
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                check(entry.getKey());
                check(entry.getValue());
            }
        } else if (!(value == null || value instanceof Boolean || value instanceof Number
                || value instanceof String || value instanceof byte[])) {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }
}
