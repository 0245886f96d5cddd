// Stand-in for Firebase Firestore's DocumentReference (not served by the registry): reads and writes one document
// of the in-memory store; every Task is complete when returned.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(new DocumentSnapshot(db, path, db.read(path))); }

    public Task<Void> set(Object data) { return db.write(path, fields(data), FirebaseFirestore.SET); }

    public Task<Void> update(Map<String, Object> data) { return db.write(path, fields(data), FirebaseFirestore.UPDATE); }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        // A field name that is not a String fails here with ClassCastException, unlike Firestore,
        // which also takes a FieldPath and throws IllegalArgumentException for any other type.
        if (moreFieldsAndValues.length % 2 != 0) throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) m.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(m);
    }

    public Task<Void> delete() { return db.write(path, null, FirebaseFirestore.DELETE); }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) { return db.listen(path, listener); }

    static Map<String, Object> fields(Object data) {
        Object p = Values.plain(data, Values.FIRESTORE);
        if (!(p instanceof Map)) throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was " + data);
        return FirebaseFirestore.map(p);
    }

    @Override public boolean equals(Object o) { return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path) && ((DocumentReference) o).db == db; }
    @Override public int hashCode() { return path.hashCode(); }
}
