// Stand-in for Firebase Auth's AuthCredential (firebase-auth is not served by the registry): what a user
// proves, checked by the plain in-memory sign-in service when it is used (FirebaseAuth.java).
package com.google.firebase.auth;

public class AuthCredential {
    final String id, secret; // email + password, or verification id + SMS code (PhoneAuthCredential)
    AuthCredential(String id, String secret) { this.id = id; this.secret = secret; }
}
