// Stand-in for Firebase Firestore's CollectionReference (not served by the registry).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path); }

    public DocumentReference document() { return new DocumentReference(db, coll + "/" + db.newId()); }

    /** Adds a document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        final DocumentReference ref = document();
        Task<Void> t = ref.set(data);
        return t.isSuccessful() ? Tasks.forResult(ref) : Tasks.<DocumentReference>forException(t.getException());
    }
}
