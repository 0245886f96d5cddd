// Stand-in for Firebase Firestore's SetOptions (not served by the registry): merge() only.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {}

    public static SetOptions merge() { return new SetOptions(); }
}
