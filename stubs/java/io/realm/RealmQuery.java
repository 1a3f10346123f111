// Stand-in for Realm Java's io.realm.RealmQuery: filters on field paths of the model objects (read by
// reflection), then sort and limit in the order they were called.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class RealmQuery<E> {
    private final Realm.Store store;
    private final Supplier<List<E>> source;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private final List<UnaryOperator<List<E>>> ordering = new ArrayList<>();

    RealmQuery(Realm.Store store, Supplier<List<E>> source) {
        this.store = store;
        this.source = source;
    }

    private RealmQuery<E> filter(String field, Predicate<Object> test) {
        // Field names are checked only when the query runs, and not at all if no row reaches the
        // filter, unlike Realm, which throws IllegalArgumentException for an unknown field as soon
        // as the condition is added.
        filters.add(row -> test.test(Realm.valueAt(row, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return filter(field, v -> casing == Case.INSENSITIVE && v != null && value != null
                ? ((String) v).equalsIgnoreCase(value) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return filter(field, v -> v == null || value == null ? v == value : ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return filter(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return filter(field, v -> v != null && ((Date) v).after(value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return filter(field, v -> v != null && !((Date) v).before(value));
    }

    /** Ascending, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field) {
        Comparator<Object> values = Comparator.nullsFirst((a, b) -> a instanceof Number && b instanceof Number
                ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : ((Comparable) a).compareTo(b));
        ordering.add(rows -> {
            rows.sort((a, b) -> values.compare(Realm.valueAt(a, field), Realm.valueAt(b, field)));
            return rows;
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        // Realm rejects a limit below 1 with IllegalArgumentException; here 0 gives an empty list.
        ordering.add(rows -> rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, this);
    }

    /** Runs at once here, so the results are loaded when returned. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        for (E row : source.get()) {
            if (filters.stream().allMatch(f -> f.test(row))) rows.add(row);
        }
        for (UnaryOperator<List<E>> step : ordering) rows = step.apply(rows);
        return rows;
    }
}
