/*
 * Stand-in for the Firebase Realtime Database's error (see FirebaseDatabase). The stand-in keeps
 * no access rules, so no read is ever cancelled with one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
