// Stand-in for Firebase Firestore's ListenerRegistration (not served by the registry).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
