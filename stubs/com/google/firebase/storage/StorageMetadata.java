// Stand-in for Firebase Storage's StorageMetadata (not served by the registry).
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference ref;

    StorageMetadata(StorageReference ref) { this.ref = ref; }

    public StorageReference getReference() { return ref; }
}
