// Stand-in for Firebase Realtime Database's DatabaseReference (not served by the registry): a location in the
// in-memory tree; every Task is complete when returned.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) { super(db, path); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }
    public DatabaseReference child(String pathString) { return new DatabaseReference(db, FirebaseDatabase.path(path + "/" + pathString)); }

    /** A child with a new time-ordered unique key. */
    public DatabaseReference push() { return child(db.pushId()); }

    /** Writes maps, lists, beans or leaves; null removes the location. */
    public Task<Void> setValue(Object value) { return db.write(path, Collections.singletonMap("", value)); }

    /** Writes each value at its relative path (which may contain slashes), all at once. */
    public Task<Void> updateChildren(Map<String, Object> update) { return db.write(path, update); }

    @Override public boolean equals(Object o) { return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path) && ((DatabaseReference) o).db == db; }
    @Override public int hashCode() { return path.hashCode(); }
    @Override public String toString() { return "/" + path; }
}
