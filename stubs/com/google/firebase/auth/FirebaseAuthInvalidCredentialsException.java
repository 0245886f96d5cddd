// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (firebase-auth is not served by the
// registry): a malformed address or number, a wrong password or SMS code, a weak password.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) { super(errorCode, message); }
}
