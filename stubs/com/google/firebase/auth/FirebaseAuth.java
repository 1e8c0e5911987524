/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: it only holds the
 * signed-in user, whom the host (the start example or a test) signs in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** There is no token service here: the "token" is the uid to sign in. */
    public void signInWithCustomToken(String uid) {
        currentUser = new FirebaseUser(uid);
    }
}
