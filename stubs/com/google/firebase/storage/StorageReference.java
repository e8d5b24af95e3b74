/*
 * Stand-in for Firebase Cloud Storage's reference (see FirebaseStorage); nothing is stored.
 */
package com.google.firebase.storage;

public class StorageReference {
}
