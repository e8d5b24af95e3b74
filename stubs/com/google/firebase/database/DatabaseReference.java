/*
 * Stand-in for the Firebase Realtime Database's reference (see FirebaseDatabase): one path of
 * the tree, to read, listen to and write.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /**
     * Throws DatabaseException where a key holds . # $ [ or ].
     */
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.path(path, pathString));
    }

    /**
     * A new child with a unique key that sorts after those pushed before it; nothing is written.
     */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(@Nullable Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    /**
     * Writes each value at its path under this one, all at once.
     */
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : update.entrySet())
            values.put(FirebaseDatabase.path(path, value.getKey()), value.getValue());
        database.write(values);
        return Tasks.forResult(null);
    }
}
