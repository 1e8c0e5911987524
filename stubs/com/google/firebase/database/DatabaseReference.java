/*
 * Part of the in-memory replacement of Firebase Realtime Database (see FirebaseDatabase): a
 * location that can be read, listened to and written. Writes apply at once; their tasks succeed.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A child with a new unique key: 8 characters of time, then 12 of a counter, so keys sort in creation order. */
    public DatabaseReference push() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        long count;
        synchronized (DatabaseReference.class) {
            count = ++pushCount;
        }
        for (int i = 7; i >= 0; i--, time /= 64) key[i] = PUSH_CHARS.charAt((int) (time % 64));
        for (int i = 19; i >= 8; i--, count /= 64) key[i] = PUSH_CHARS.charAt((int) (count % 64));
        return child(new String(key));
    }

    public Task<Void> setValue(Object value) {
        database.set(path, Values.store(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) child(entry.getKey()).setValue(entry.getValue());
        return Tasks.forResult(null);
    }
}
