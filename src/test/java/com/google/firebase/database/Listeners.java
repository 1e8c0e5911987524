package com.google.firebase.database;

/** Test helper: counts the listeners attached to the in-memory database replacement. */
public class Listeners {

    public static int all() {
        return FirebaseDatabase.getInstance().registrations.size();
    }

    public static int at(String path) {
        int count = 0;
        for (Query.Registration registration : FirebaseDatabase.getInstance().registrations) {
            if (registration.query.path.equals(path)) count++;
        }
        return count;
    }
}
