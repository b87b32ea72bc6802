// Stand-in of the platform's kd.bos API, not the real platform: a filter on a field, with "=" and "in".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String field;

    private final String operator;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String operator, Object value) {
        if (!"=".equals(operator) && !"in".equals(operator)) {
            throw new IllegalArgumentException("Unsupported operator: " + operator);
        }
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public QFilter and(String field, String operator, Object value) {
        ands.add(new QFilter(field, operator, value));
        return this;
    }

    public boolean matches(DynamicObject row) {
        String actual = text(row.get(field));
        Collection<?> values = !"in".equals(operator) ? Arrays.asList(value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        boolean hit = false;
        for (Object expected : values) {
            hit |= text(expected).equals(actual);
        }
        for (QFilter filter : ands) {
            hit &= filter.matches(row);
        }
        return hit;
    }

    /** A value as the database holds it: a reference by its id, a Boolean as "1" or "0". */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
