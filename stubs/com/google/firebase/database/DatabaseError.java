/*
 * Part of the in-memory replacement of Firebase Realtime Database (see FirebaseDatabase). The
 * replacement has no permissions and no network, so it never cancels a listener.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
