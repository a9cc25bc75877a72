/*
 * Stand-in for the Firebase Realtime Database SDK: a reference to one path of the database.
 */
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    @Override
    public String toString() {
        return path;
    }
}
