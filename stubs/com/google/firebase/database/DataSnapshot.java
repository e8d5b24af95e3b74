/*
 * Stand-in for the Firebase Realtime Database's snapshot (see FirebaseDatabase): what one path
 * held when it was read.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object node = value;
        String key = this.key;
        for (String next : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(next) : null;
            key = next;
        }
        return new DataSnapshot(key, node);
    }

    /**
     * A map for a node, a String, Long, Double or Boolean for a leaf, null where nothing is stored.
     */
    @Nullable
    public Object getValue() {
        return value;
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) return valueType.cast(value);
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + valueType.getName());
    }
}
