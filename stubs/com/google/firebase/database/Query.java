/*
 * Part of the in-memory replacement of Firebase Realtime Database (see FirebaseDatabase): a
 * location with an optional child order and limit, and the listeners attached to it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    /** Firebase's value order: missing first, then false, true, numbers, strings, objects. */
    private static final Comparator<Object> VALUE_ORDER = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            int rank = Integer.compare(rank(a), rank(b));
            if (rank != 0) return rank;
            if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            if (a instanceof String) return ((String) a).compareTo((String) b);
            return 0;
        }
    };

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    /**
     * Firebase throws when the query already has an order; here a second call replaces the first.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, limitToLast);
    }

    /**
     * Firebase throws IllegalArgumentException for a limit below 1; this stub does no check, so a
     * limit of 0 selects no children.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(this, listener, false, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new Registration(this, listener, false, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(this, listener, true, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener, true);
    }

    private void remove(Object listener, boolean child) {
        for (Registration registration : new ArrayList<>(database.registrations)) {
            if (registration.listener == listener && registration.child == child
                    && registration.query.path.equals(path)) {
                database.registrations.remove(registration);
            }
        }
    }

    /** The children this query selects, in its order. */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> children() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> entries = node instanceof Map
                ? new ArrayList<>(((Map<String, Object>) node).entrySet()) : Collections.<Map.Entry<String, Object>>emptyList();
        if (orderByChild != null) {
            // stable, and the entries come in key order, so ties stay in key order
            entries.sort(new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return VALUE_ORDER.compare(FirebaseDatabase.at(a.getValue(), orderByChild),
                            FirebaseDatabase.at(b.getValue(), orderByChild));
                }
            });
        }
        entries = entries.subList(Math.max(0, entries.size() - limitToLast), entries.size());
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) children.put(entry.getKey(), entry.getValue());
        return children;
    }

    private Object value() {
        if (orderByChild == null && limitToLast == Integer.MAX_VALUE) return database.get(path);
        Map<String, Object> children = children();
        return children.isEmpty() ? null : children;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    /** One attached listener and what it was last told. */
    static class Registration {
        private static final Object NOTHING_YET = new Object();
        final Query query;
        final Object listener;
        final boolean child;
        private final boolean once;
        private Object last = NOTHING_YET;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }

        void sync() {
            if (child) {
                syncChildren();
                return;
            }
            Object value = query.value();
            if (last != NOTHING_YET && (last == null ? value == null : last.equals(value))) return;
            last = value;
            if (once) query.database.registrations.remove(this);
            ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.getRef(), value));
        }

        /** Tells removed, added, changed and moved children, each with its previous sibling's key. */
        @SuppressWarnings("unchecked")
        private void syncChildren() {
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> before = last == NOTHING_YET ? new LinkedHashMap<String, Object>() : (Map<String, Object>) last;
            LinkedHashMap<String, Object> now = query.children();
            last = now;
            List<String> shown = new ArrayList<>(before.keySet());
            for (String key : before.keySet()) {
                if (!now.containsKey(key)) {
                    shown.remove(key);
                    childListener.onChildRemoved(new DataSnapshot(query.getRef().child(key), before.get(key)));
                }
            }
            String previous = null;
            int index = 0;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                String key = entry.getKey();
                DataSnapshot snapshot = new DataSnapshot(query.getRef().child(key), entry.getValue());
                int at = shown.indexOf(key);
                if (at < 0) {
                    shown.add(index, key);
                    childListener.onChildAdded(snapshot, previous);
                } else {
                    if (!entry.getValue().equals(before.get(key))) childListener.onChildChanged(snapshot, previous);
                    if (at != index) {
                        shown.add(index, shown.remove(at));
                        childListener.onChildMoved(snapshot, previous);
                    }
                }
                previous = key;
                index++;
            }
        }
    }
}
