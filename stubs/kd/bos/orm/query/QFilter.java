/*
 * Stand-in for the platform's QFilter: a condition on a stored object, tested in memory.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private static final String ENTRY = "entry.";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * Whether this condition, or one joined to it, is on a property of the entry rows.
     */
    public boolean onEntry() {
        return property.startsWith(ENTRY) || ands.stream().anyMatch(QFilter::onEntry);
    }

    /**
     * Tests an object; "entry.x" is read from the given entry row.
     */
    public boolean test(DynamicObject obj, DynamicObject entryRow) {
        return matches(read(obj, entryRow, property)) && ands.stream().allMatch(f -> f.test(obj, entryRow));
    }

    /**
     * A property's value, a referenced object as its pk; "entry.x" is read from the entry row.
     */
    public static Object read(DynamicObject obj, DynamicObject entryRow, String property) {
        Object value;
        if (property.startsWith(ENTRY)) {
            value = entryRow == null ? null : entryRow.get(property.substring(ENTRY.length()));
        } else {
            value = obj.get(property);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private boolean matches(Object actual) {
        // As in SQL, an unset value meets no condition.
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return ((Collection<?>) value).stream().noneMatch(v -> compare(actual, v) == 0);
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    /**
     * Numbers compare by value whatever their class, other values by their natural order.
     */
    @SuppressWarnings("unchecked")
    private static int compare(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        return ((Comparable<Object>) actual).compareTo(expected);
    }
}
