/*
 * Stand-in for the Firebase Realtime Database, whose client library and server are not served
 * here: one tree in memory, started from firebase-database.json in stubs/, holding only what the
 * app calls. Like the real client it tells every read and change later, on the main thread,
 * never inside the call that asks. Keys sort as plain strings.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * The tree: a map for each inner node, a String, Long, Double or Boolean at each leaf, null
     * when empty.
     */
    private Object root;
    private final List<Listening> listenings = new ArrayList<>();
    private long pushes;

    /**
     * A child listener of a query, with the children it has been told of, in the query's order.
     */
    private static final class Listening {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> children = Collections.emptyMap();
        List<String> keys = Collections.emptyList();

        Listening(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
                instance = new FirebaseDatabase(normalize(fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)))));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("firebase-database.json cannot be read", e);
            }
        }
        return instance;
    }

    /**
     * Starts the database afresh from its data file, with no listener, as a test needs it.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path(Collections.<String>emptyList(), path));
    }

    /**
     * base extended by a path of keys split by "/"; a key with . # $ [ or ] is refused.
     */
    static List<String> path(List<String> base, String more) {
        List<String> path = new ArrayList<>(base);
        for (String key : more.split("/")) {
            if (key.matches(".*[.#$\\[\\]].*"))
                throw new DatabaseException("Invalid Firebase Database path: " + more
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            if (!key.isEmpty()) path.add(key);
        }
        return path;
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /**
     * Writes each value at its path (null removes it), then tells the child listeners what changed.
     */
    void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> value : values.entrySet())
            root = put(root, value.getKey(), 0, normalize(value.getValue()));
        for (Listening listening : new ArrayList<>(listenings)) tell(listening);
    }

    String pushKey() {
        // Keys of later pushes sort after earlier ones.
        return String.format(Locale.ROOT, "-%013d%07d", System.currentTimeMillis(), ++pushes);
    }

    void listen(Query query, ChildEventListener listener) {
        Listening listening = new Listening(query, listener);
        listenings.add(listening);
        tell(listening);
    }

    void unlisten(List<String> path, ChildEventListener listener) {
        Iterator<Listening> i = listenings.iterator();
        while (i.hasNext()) {
            Listening listening = i.next();
            if (listening.listener == listener && listening.query.path.equals(path)) i.remove();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Compares the children under the listener's query with those it was told of: each removed
     * child, each added one, and each changed one, followed by a move where its place changed.
     */
    @SuppressWarnings("unchecked")
    private void tell(final Listening listening) {
        Object node = read(listening.query.path);
        Map<String, Object> before = listening.children,
                now = node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        List<String> keys = new ArrayList<>(now.keySet());
        Collections.sort(keys, listening.query.order(now));
        List<String> keptBefore = new ArrayList<>(listening.keys), keptNow = new ArrayList<>(keys);
        keptBefore.retainAll(now.keySet());
        keptNow.retainAll(before.keySet());

        final List<Runnable> events = new ArrayList<>();
        for (String key : listening.keys)
            if (!now.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(key, before.get(key));
                events.add(() -> listening.listener.onChildRemoved(snapshot));
            }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            final String previous = i == 0 ? null : keys.get(i - 1);
            final DataSnapshot snapshot = new DataSnapshot(key, now.get(key));
            if (!before.containsKey(key)) {
                events.add(() -> listening.listener.onChildAdded(snapshot, previous));
            } else if (!before.get(key).equals(now.get(key))) {
                events.add(() -> listening.listener.onChildChanged(snapshot, previous));
                if (!Objects.equals(previousOf(keptBefore, key), previousOf(keptNow, key)))
                    events.add(() -> listening.listener.onChildMoved(snapshot, previous));
            }
        }
        listening.children = now;
        listening.keys = keys;
        post(() -> {
            for (Runnable event : events)
                if (listenings.contains(listening)) event.run();
        });
    }

    private static String previousOf(List<String> keys, String key) {
        int i = keys.indexOf(key);
        return i > 0 ? keys.get(i - 1) : null;
    }

    /**
     * The order of child values: none, booleans, numbers, strings, then nodes.
     */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int at, Object value) {
        if (at == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(path.get(at)), path, at + 1, value);
        if (child == null) map.remove(path.get(at));
        else map.put(path.get(at), child);
        return map.isEmpty() ? null : map;
    }

    /**
     * The stored form of a value the app writes: whole numbers as Long, empty nodes as null.
     */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(entry.getKey().toString(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value == null || value instanceof String || value instanceof Long || value instanceof Double || value instanceof Boolean)
            return value;
        throw new DatabaseException("Values of type " + value.getClass().getName() + " cannot be stored");
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet())
            map.put((String) entry.getKey(), copy(entry.getValue()));
        return map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) return json == JSONObject.NULL ? null : json;
        Map<String, Object> map = new TreeMap<>();
        JSONObject object = (JSONObject) json;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }
}
