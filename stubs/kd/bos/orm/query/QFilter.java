package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a condition (=, !=, in, like) on a property, evaluated on the rows.
 */
public class QFilter {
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
     * Whether the row meets this condition and every one joined to it.
     */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        boolean match;
        switch (cp) {
            case "=":
                match = Objects.equals(actual, value);
                break;
            case "!=":
                match = !Objects.equals(actual, value);
                break;
            case "in":
                match = ((Collection<?>) value).contains(actual);
                break;
            case "like":
                // Only % is a wildcard here; SQL LIKE also takes _.
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote)
                        .collect(Collectors.joining(".*"));
                match = actual != null && actual.toString().matches(regex);
                break;
            default:
                // Other comparisons such as > throw here, though the platform accepts them.
                throw new IllegalArgumentException("Unknown condition: " + cp);
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }
}
