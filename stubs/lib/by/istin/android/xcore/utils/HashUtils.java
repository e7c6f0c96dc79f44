// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stable, order-sensitive, non-negative ids from the string forms of the values (a Bundle by its
 * contents).
 */
public class HashUtils {

    public static long generateId(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            append(sb, value);
            sb.append('\u0001');
        }
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(bytes).getMostSignificantBits() & Long.MAX_VALUE;
    }

    private static void append(StringBuilder sb, Object value) {
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            List<String> keys = new ArrayList<String>(bundle.keySet());
            Collections.sort(keys);
            sb.append('{');
            for (String key : keys) {
                sb.append(key).append('=');
                append(sb, bundle.get(key));
                sb.append(';');
            }
            sb.append('}');
        } else {
            sb.append(value);
        }
    }
}
