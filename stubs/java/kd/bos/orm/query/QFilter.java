// Stand-in for the host platform's query filter: conditions on field paths, tested against records in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    private QFilter() {
    }

    /**
     * Only the always-true expression "1=1" is known here.
     */
    public static QFilter of(String expression) {
        // The platform's QFilter.of also takes other expressions with '?' parameters; here
        // anything else throws.
        if (!"1=1".equals(expression)) {
            throw new IllegalArgumentException(expression);
        }
        return new QFilter();
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            List<String> actual = new ArrayList<>();
            collect(record, ((String) condition[0]).split("\\."), 0, actual);
            List<String> expected = normalize(condition[2]);
            String cp = (String) condition[1];
            boolean any = actual.stream().anyMatch(expected::contains);
            // Only '=' and 'in' test for a match; every other operator, such as '>' or 'like', is
            // taken as "no match", whereas the platform's QFilter compares by that operator.
            boolean holds = "=".equals(cp) || "in".equals(cp) ? any : !any;
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers the values a path reaches; a step through a collection reaches every row.
     */
    private static void collect(Object value, String[] path, int step, List<String> out) {
        if (step == path.length) {
            out.add(key(value));
        } else if (value instanceof DynamicObject) {
            collect(((DynamicObject) value).getValues().get(path[step]), path, step + 1, out);
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(row -> collect(row, path, step, out));
        } else {
            out.add(key(null));
        }
    }

    private static List<String> normalize(Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        return values.stream().map(QFilter::key).collect(Collectors.toList());
    }

    /**
     * Compares a referenced object by its id and a boolean as "1" or "0".
     */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return conditions.stream().map(Arrays::toString).collect(Collectors.joining(" and "));
    }
}
