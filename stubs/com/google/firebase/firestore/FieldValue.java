// Stand-in for Firebase Firestore's FieldValue (not served by the registry): sentinels that the in-memory store applies on write.
package com.google.firebase.firestore;

public final class FieldValue {
    private FieldValue() {}

    public static FieldValue serverTimestamp() { return new FieldValue(); }
}
