/*
 * Stand-in for the Firebase Realtime Database SDK (not served by the registries): one in-process
 * database whose references are addressed by path. Only the members the app calls.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference();
    }
}
