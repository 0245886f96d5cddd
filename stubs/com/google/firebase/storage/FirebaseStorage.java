// Stand-in for Firebase Storage (not served by the registry): objects are kept as files under the running
// Application's files dir (firebase-storage/<path>); download URLs are file:// URIs that Glide loads.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }
}
