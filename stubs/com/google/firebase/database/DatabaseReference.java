/*
 * Stand-in for the Firebase Realtime Database SDK: an empty reference that holds no path and no
 * data, since the app never reads or writes through it.
 */
package com.google.firebase.database;

public class DatabaseReference {

    DatabaseReference() {
    }
}
