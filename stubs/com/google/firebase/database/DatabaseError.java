// Stand-in for Firebase Realtime Database's DatabaseError (not served by the registry). The in-memory tree never
// cancels a listener, so onCancelled is never called with one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
