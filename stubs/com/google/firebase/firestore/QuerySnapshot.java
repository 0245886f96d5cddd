// Stand-in for Firebase Firestore's QuerySnapshot (not served by the registry): the documents of a query, in order.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> docs;

    QuerySnapshot(List<DocumentSnapshot> docs) { this.docs = Collections.unmodifiableList(docs); }

    public List<DocumentSnapshot> getDocuments() { return docs; }
    public boolean isEmpty() { return docs.isEmpty(); }
    public int size() { return docs.size(); }
}
