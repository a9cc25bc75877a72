/*
 * Stand-in for the Firebase Realtime Database SDK (not served by the registries): one instance
 * that hands out empty references. It stores nothing and ignores the path, as the app only asks
 * for a reference and never writes or reads through it. Only the members the app calls.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike this stub, the SDK rejects an invalid path with DatabaseException.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference();
    }
}
