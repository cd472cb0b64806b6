// Stand-in for Firebase Realtime Database's Query: a location's children ordered by one child's
// value, optionally kept to those equal to a value and to the last n, with value listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each builder method returns a new Query, and a later call of the same kind simply replaces the
 * earlier setting, whereas Firebase throws when orderByChild, equalTo or limitToLast is applied
 * twice to one query.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final List<String> orderBy;
    private final boolean filtered;
    private final Object equalTo;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy, boolean filtered, Object equalTo, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, Values.path(List.of(), child), filtered, equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value, limit);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderBy, true, value, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(database, path, orderBy, filtered, equalTo, limit);
    }

    /** Hears the current value now and again after every change, until removed. */
    public void addValueEventListener(ValueEventListener listener) {
        database.listen(this, Objects.requireNonNull(listener), false);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, Objects.requireNonNull(listener), true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && filtered == other.filtered
                && Objects.equals(equalTo, other.equalTo) && limit == other.limit;
    }

    /** This query's result from the node at its location. */
    Object select(Object node) {
        if ((orderBy == null && !filtered && limit == 0) || !(node instanceof Map)) {
            return node;
        }
        List<String> by = orderBy == null ? List.of() : orderBy;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Object value = Values.child(entry.getValue(), by);
            if (!filtered || Values.compare(value, equalTo) == 0) {
                children.add(Map.entry((String) entry.getKey(), entry.getValue()));
            }
        }
        children.sort((a, b) -> {
            int order = Values.compare(Values.child(a.getValue(), by), Values.child(b.getValue(), by));
            return order != 0 ? order : Values.KEYS.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.subList(limit == 0 ? 0 : Math.max(0, children.size() - limit), children.size())) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }
}
