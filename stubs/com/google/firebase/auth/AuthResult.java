/*
 * Stand-in for Firebase Authentication's AuthResult: the app only passes it on.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
