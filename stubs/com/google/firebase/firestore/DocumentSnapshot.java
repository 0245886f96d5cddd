// Stand-in for Firebase Firestore's DocumentSnapshot (not served by the registry): a deep copy of one document.
package com.google.firebase.firestore;

import com.google.firebase.standin.Values;
import java.util.Map;

public class DocumentSnapshot {
    final FirebaseFirestore db;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) { this.db = db; this.path = path; this.data = data; }

    public boolean exists() { return data != null; }
    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public DocumentReference getReference() { return new DocumentReference(db, path); }

    public Map<String, Object> getData() { return data == null ? null : FirebaseFirestore.map(Values.copy(data)); }

    /** The value of a field, with dotted paths into maps ("user.uid"); null when missing. */
    public Object get(String field) {
        Object v = data == null ? null : Query.field(data, field);
        return v == Query.MISSING ? null : Values.copy(v);
    }

    public String getString(String field) { return (String) get(field); }

    /** Maps the document onto a new object of the class (null when the document is missing). */
    public <T> T toObject(Class<T> valueType) { return data == null ? null : Values.toObject(data, valueType); }

    @Override public String toString() { return "DocumentSnapshot{key=" + path + ", data=" + data + "}"; }
}
