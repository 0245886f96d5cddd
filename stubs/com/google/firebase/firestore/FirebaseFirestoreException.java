// Stand-in for Firebase Firestore's FirebaseFirestoreException (not served by the registry).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, FAILED_PRECONDITION, ABORTED }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) { super(message); this.code = code; }

    public Code getCode() { return code; }
}
