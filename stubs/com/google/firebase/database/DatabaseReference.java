/*
 * Stand-in for the Firebase Realtime Database SDK: a reference to one path of the database.
 */
package com.google.firebase.database;

public class DatabaseReference {

    DatabaseReference() {
    }
}
