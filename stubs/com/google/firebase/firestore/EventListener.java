// Stand-in for Firebase Firestore's EventListener (not served by the registry).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
