// Stand-in for Firebase Firestore's DocumentSnapshot (not served by the registry): a deep copy of one document.
package com.google.firebase.firestore;

import com.google.firebase.standin.Values;
import java.util.Date;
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

    public boolean contains(String field) { return data != null && Query.field(data, field) != Query.MISSING; }

    /** The value of a field, with dotted paths into maps ("user.uid"); null when missing. */
    public Object get(String field) {
        Object v = data == null ? null : Query.field(data, field);
        return v == Query.MISSING ? null : Values.copy(v);
    }

    public <T> T get(String field, Class<T> valueType) { return Values.toObject(get(field), valueType); }
    public String getString(String field) { return (String) get(field); }
    public Boolean getBoolean(String field) { return (Boolean) get(field); }
    public Long getLong(String field) { Number n = (Number) get(field); return n == null ? null : n.longValue(); }
    public Double getDouble(String field) { Number n = (Number) get(field); return n == null ? null : n.doubleValue(); }
    public Date getDate(String field) { return (Date) get(field); }

    /** Maps the document onto a new object of the class (null when the document is missing). */
    public <T> T toObject(Class<T> valueType) { return data == null ? null : Values.toObject(data, valueType); }

    @Override public String toString() { return "DocumentSnapshot{key=" + path + ", data=" + data + "}"; }
}
