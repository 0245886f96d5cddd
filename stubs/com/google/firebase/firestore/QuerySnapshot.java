// Stand-in for Firebase Firestore's QuerySnapshot (not served by the registry): the documents of a query, in order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final Query query;
    private final List<DocumentSnapshot> docs;

    QuerySnapshot(Query query, List<DocumentSnapshot> docs) { this.query = query; this.docs = Collections.unmodifiableList(docs); }

    public Query getQuery() { return query; }
    public List<DocumentSnapshot> getDocuments() { return docs; }
    public boolean isEmpty() { return docs.isEmpty(); }
    public int size() { return docs.size(); }
    public Iterator<DocumentSnapshot> iterator() { return docs.iterator(); }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) out.add(d.toObject(clazz));
        return out;
    }
}
