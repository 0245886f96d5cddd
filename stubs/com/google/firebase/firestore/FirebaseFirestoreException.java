// Stand-in for Firebase Firestore's FirebaseFirestoreException (not served by the registry).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { NOT_FOUND }

    public FirebaseFirestoreException(String message, Code code) { super(message); }
}
