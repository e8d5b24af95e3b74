/*
 * Stand-in for Firebase Cloud Storage, whose client library is not served here. The app only
 * takes a reference to the storage root and keeps it.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference();
    }
}
