// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.utils;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stable, order-sensitive, non-negative ids from the string forms of the values (a Bundle by its
 * contents, a Class by its name).
 */
public class HashUtils {

    public static long generateId(Object... values) {
        StringBuilder sb = new StringBuilder();
        if (values == null) {
            sb.append("null");
        } else {
            for (Object value : values) {
                append(sb, value);
                sb.append('\u0001');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (digest[i] & 0xff);
            }
            return id & Long.MAX_VALUE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void append(StringBuilder sb, Object value) {
        if (value instanceof Class) {
            sb.append(((Class<?>) value).getName());
        } else if (value instanceof Bundle) {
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
        } else if (value instanceof Object[]) {
            sb.append(Arrays.deepToString((Object[]) value));
        } else if (value != null && value.getClass().isArray()) {
            sb.append(Arrays.deepToString(new Object[] {value}));
        } else {
            sb.append(value);
        }
    }
}
