// Replacement for the treasury base library's emptiness checks: null, blank strings, empty collections, maps and arrays.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        } else if (value != null && value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return value == null;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return isEmpty(value);
    }

    public static boolean isNotBlank(Object value) {
        return !isEmpty(value);
    }
}
