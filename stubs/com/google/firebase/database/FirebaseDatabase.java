/*
 * Replacement for Firebase Realtime Database, which no registry here serves: a small working
 * client and server in one, holding one JSON-like tree in memory for the process. Only the
 * members that ChitChat and FirebaseUI call. Events reach listeners later on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Firebase's key order: keys that are 32-bit integers first, numerically, then the others. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private Object root;
    final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            for (Query.Registration registration : new ArrayList<>(registrations)) {
                if (registrations.contains(registration)) registration.sync();
            }
        }
    };

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** The host's part, not the client's: a new empty database, as a new process starts with. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    Object get(String path) {
        return at(root, path);
    }

    void set(String path, Object stored) {
        root = with(root, path.isEmpty() ? new String[0] : path.split("/"), 0, stored);
        changed();
    }

    void register(Query.Registration registration) {
        registrations.add(registration);
        changed();
    }

    void changed() {
        if (!handler.hasCallbacks(flush)) handler.post(flush);
    }

    static Object at(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String key : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** The tree is never changed in place: a write copies the maps on its path. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = with(copy.get(keys[index]), keys, index + 1, value);
        if (child == null) copy.remove(keys[index]);
        else copy.put(keys[index], child);
        return copy.isEmpty() ? null : copy;
    }

    private static Integer intKey(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
