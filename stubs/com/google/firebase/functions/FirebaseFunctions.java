// Stand-in for Firebase Functions (not served by the registry): callables are answered in process by the
// replacement backend, co.alvelia.server.Backend.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {}

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }
}
