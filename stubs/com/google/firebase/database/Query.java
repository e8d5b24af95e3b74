/*
 * Stand-in for the Firebase Realtime Database's query (see FirebaseDatabase): the children of one
 * path, sorted by key or by one child's value.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    /**
     * The child whose value sorts the children, null to sort them by key.
     */
    private final String orderBy;

    Query(FirebaseDatabase database, List<String> path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(@NonNull String path) {
        return new Query(database, this.path, path);
    }

    public Query orderByKey() {
        return new Query(database, path, null);
    }

    /**
     * Tells the listener, once, what is stored at this path then.
     */
    public void addListenerForSingleValueEvent(@NonNull final ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(
                new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), database.read(path))));
    }

    /**
     * Tells the listener of each child present now, in order, and from then on of each child
     * added, changed, moved or removed, until it is removed from this path.
     */
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    /**
     * Removes the listener wherever it was added at this path, through any order.
     */
    public void removeEventListener(@NonNull ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    Comparator<String> order(final Map<String, Object> children) {
        Comparator<String> byKey = Comparator.naturalOrder();
        if (orderBy == null) return byKey;
        Comparator<String> byValue = (a, b) -> FirebaseDatabase.compareValues(
                new DataSnapshot(a, children.get(a)).child(orderBy).getValue(),
                new DataSnapshot(b, children.get(b)).child(orderBy).getValue());
        return byValue.thenComparing(byKey);
    }
}
